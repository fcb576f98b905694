// Stand-in for Syvetia's social server (https://social.example), which cannot be had here: the
// socket.io events SyvetiaService sends and reads, users and their notifications kept in memory,
// and avatars over plain HTTP on the same port.
//
//   node stubs/server.js [port]    (port 0 or none: a free one; it prints "listening <port>")
//
// It is driven through standard input, one JSON command a line, each answered by one JSON line:
//   {"cmd":"user","id":1,"token":"t1","name":"Ann","avatarRevision":0,"settings":{...}}
//   {"cmd":"notify","userid":1,"notificationid":5,"title":"..","text":"..","postid":9,
//    "sourceuserid":2,"readed":false}                  adds it, and pushes it unless read
//    (optional "sourceavatarrevision": an avatar URL that the server no longer serves)
//   {"cmd":"read","userid":1,"notificationid":5}        marks it read, pushes readNotification
//   {"cmd":"readAll","userid":1}                        marks all read, pushes readAllNotifications
//   {"cmd":"settings","userid":1,"settings":{...}}      changes settings, pushes changedSettings
//   {"cmd":"emit","event":"notification","data":..}    pushes any event as it is
//   {"cmd":"state","userid":1}                          that user's notifications, the logins, and
//                                                       how many clients identified themselves
const http = require('http');
const fs = require('fs');
const path = require('path');
const readline = require('readline');
const { Server } = require('socket.io');

const users = new Map();
const logins = [];
let identified = 0;

const httpServer = http.createServer((req, res) => {
  const match = /^\/customavatars\/avatar(\d+)_(\d+)\.gif$/.exec(req.url);
  const user = match && users.get(Number(match[1]));
  if (!user || user.avatarRevision !== Number(match[2])) {
    res.writeHead(404).end();
    return;
  }
  res.writeHead(200, { 'Content-Type': 'image/gif' });
  fs.createReadStream(path.join(__dirname, 'avatar.gif')).pipe(res);
});
const io = new Server(httpServer);

function authorized(data) {
  const user = data && users.get(data.userid);
  return user && user.token === data.token ? user : null;
}

function unread(user) {
  return user.notifications.filter((n) => !n.readed);
}

function markRead(user, notificationid) {
  const notification = user.notifications.find((n) => n.notificationid === notificationid);
  if (!notification) {
    return false;
  }
  notification.readed = true;
  io.to('user' + user.id).emit('readNotification', { userid: user.id, notificationid });
  return true;
}

io.on('connection', (socket) => {
  socket.on('syvetia', (identity) => {
    identified++;
    console.error('client identified: ' + JSON.stringify(identity));
  });

  socket.on('loginToken', (data, ack) => {
    const user = authorized(data);
    logins.push({ userid: data && data.userid, success: !!user, ignoreSession: !!(data && data.ignoreSession) });
    if (!user) {
      ack({ success: false });
      return;
    }
    socket.join('user' + user.id);
    ack({ success: true, user: { userid: user.id, name: user.name, settings: user.settings, notifications: unread(user).length } });
  });

  socket.on('notifications', (data, ack) => {
    const user = authorized(data);
    ack(user ? { success: true, notifications: user.notifications } : { success: false });
  });

  socket.on('readNotification', (data, ack) => {
    const user = authorized(data);
    ack({ success: !!user && markRead(user, data.notificationid) });
  });

  socket.emit('syvetia');
});

const commands = {
  user(c) {
    users.set(c.id, { id: c.id, token: c.token, name: c.name, avatarRevision: c.avatarRevision || 0,
      settings: c.settings || {}, notifications: [] });
  },
  notify(c) {
    const source = users.get(c.sourceuserid) || { id: c.sourceuserid, name: 'user' + c.sourceuserid, avatarRevision: 0 };
    const notification = { notificationid: c.notificationid, userid: c.userid, title: c.title, readableText: c.text,
      postid: c.postid, sourceuserid: source.id, sourceusername: source.name,
      sourceavatarrevision: c.sourceavatarrevision ?? source.avatarRevision, readed: !!c.readed };
    users.get(c.userid).notifications.push(notification);
    if (!notification.readed) {
      io.emit('notification', { ...notification, post: { postid: c.postid, readableText: c.text } });
    }
  },
  read(c) {
    markRead(users.get(c.userid), c.notificationid);
  },
  readAll(c) {
    users.get(c.userid).notifications.forEach((n) => { n.readed = true; });
    io.emit('readAllNotifications', { userid: c.userid });
  },
  settings(c) {
    Object.assign(users.get(c.userid).settings, c.settings);
    io.emit('changedSettings', { userid: c.userid });
  },
  emit(c) {
    io.emit(c.event, c.data);
  },
  state(c) {
    return { notifications: users.get(c.userid).notifications, logins, identified };
  },
};

httpServer.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
  console.log('listening ' + httpServer.address().port);
  readline.createInterface({ input: process.stdin }).on('line', (line) => {
    let answer;
    try {
      const command = JSON.parse(line);
      answer = commands[command.cmd](command) || { ok: true };
    } catch (e) {
      answer = { error: String(e) };
    }
    console.log(JSON.stringify(answer));
  }).on('close', () => process.exit(0));
});
