/*
 * Keeps a Socket.IO connection to the server URL stored in preferences, logs in with a user id and
 * token taken from WebView cookies or from stored preferences, and turns server events into system
 * notifications. onCreate loads settings, creates the channel and connects. Each server "syvetia"
 * event marks the socket connected and logs in. A successful login ack calls onLogined, which
 * moves the service to the foreground and fetches unread notifications. Fetched and live
 * notifications both go through sendNotification, which skips ids held in readedNotifications. A
 * swiped notification's delete intent comes back through onStartCommand and handleIntent to
 * dissmissNotification, which either records the id locally or tells the server it was read.
 */
package com.syvetia.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.frybits.harmony.Harmony;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs both as a started service (START_STICKY) and as a bound one, exposing dismiss, login and
 * logout to clients through the ISyvetiaService stub.
 */
public class SyvetiaService extends Service {
    private static final String TAG = "SyvetiaService";
    /**
     * Id passed to startForeground for the ongoing welcome notification; unboxed at that call.
     */
    private static final Integer FOREGROUND_ID = 1001;
    /**
     * Action set on the MainActivity intent that a tapped notification fires.
     */
    public static final String ACTION_OPEN_NOTIFICATION = "syvetia_open_notification";
    /**
     * Action set on each notification's delete intent, which is sent back to this service;
     * handleIntent compares it ignoring case.
     */
    private static final String ACTION_DISMISS_NOTIFICATION = "syvetia_dissmiss_notification";

    private NotificationManagerCompat notificationManager = null;
    private CookieManager cookieManager = null;

    private Socket socket = null;
    /**
     * Set true only in the "syvetia" handler and cleared in disconnectFromServer; loginToSyvetia
     * does nothing while it is false.
     */
    private boolean serverConnected = false;
    /**
     * -1 means no user; login, fetching and event matching all need a value above 0.
     */
    private int syvetiaUserId = -1;
    private String syvetiaToken;
    private boolean isLoggined = false;
    private boolean notificationsEnabled = false;
    /**
     * Filled from the user setting androidNotificationsSwipeNoClose on login; when true,
     * dismissals arriving through the delete intent are kept local instead of being sent to the
     * server.
     */
    private boolean notificationsSwipeNoClose = false;
    /**
     * Makes startAsForeground and stopAsForeground act only on a real change of state, so repeated
     * logins do not call startForeground again.
     */
    private boolean runnedAsForeground = false;
    private String serverUrl;

    private SharedPreferences sharedPreferences;
    /**
     * Maps notification id to the time in epoch seconds when it was recorded. It is persisted as
     * JSON under "readedNotifications", and sendNotification refuses any id it contains.
     */
    ConcurrentHashMap<Integer, Long> readedNotifications = new ConcurrentHashMap<>();

    /**
     * Each AIDL method forwards unchanged to the service method of the same name.
     */
    private final ISyvetiaService.Stub binder = new ISyvetiaService.Stub() {
        @Override
        public void dissmissNotification(Intent intent, boolean isUserAction) throws RemoteException {
            SyvetiaService.this.dissmissNotification(intent, isUserAction);
        }

        @Override
        public void loginToSyvetia(boolean ignoreSession) throws RemoteException {
            SyvetiaService.this.loginToSyvetia(ignoreSession);
        }

        @Override
        public void logoutToSyvetia() throws RemoteException {
            SyvetiaService.this.logoutToSyvetia();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Posts a low-priority, silent notification on the "syvetia_notification" channel whose tap
     * opens MainActivity. The channel already exists by the time login can reach this, because
     * onCreate creates it before connecting.
     */
    private void startAsForeground() {
        if (runnedAsForeground) {
            return;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, -1, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "syvetia_notification");
        builder.setContentTitle("Добро пожаловать в syvetia")
                .setSmallIcon(R.drawable.ic_notification_syvetia)
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        startForeground(FOREGROUND_ID, builder.build());

        Log.d(TAG, "moved to foreground");

        runnedAsForeground = true;
    }

    /**
     * stopForeground(true) also removes the welcome notification; the flag is cleared so the next
     * login can go foreground again.
     */
    private void stopAsForeground() {
        if (!runnedAsForeground) {
            return;
        }

        stopForeground(true);
        runnedAsForeground = false;

        Log.d(TAG, "moved out of foreground");
    }

    /**
     * Parses the stored JSON {"notifications":[{"notificationid":..,"dateline":..},..]}. The
     * default "{}" has no "notifications" key, so nothing is loaded. A malformed entry throws and
     * stops the loop, but entries already added are kept.
     */
    private void loadSettings() {
        Log.d(TAG, "load settings");

        String jsonSettings = sharedPreferences.getString("readedNotifications", "{}");
        try {
            JSONObject settings = new JSONObject(jsonSettings);

            if (settings.has("notifications")) {
                JSONArray notifications = settings.getJSONArray("notifications");

                // only last day
                long currentTimeStamp = System.currentTimeMillis()/1000;

                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject notification = notifications.getJSONObject(i);

                    // Keeps only entries strictly newer than 86400 seconds. If the current time is
                    // 1,000,000, a dateline of 913,600 equals the cutoff and is dropped, while
                    // 913,601 is kept.
                    if (notification.getLong("dateline") > currentTimeStamp - 86400) {
                        readedNotifications.put(notification.getInt("notificationid"), notification.getLong("dateline"));
                    }
                }

                Log.i(TAG, "readed readedNotifications: "+readedNotifications.size());
            }
        } catch (JSONException e) {
            Log.w(TAG, "can't parse readed notifications object"+e.toString());
        }
    }

    /**
     * Rewrites the whole map, including entries older than a day; those are dropped only the next
     * time loadSettings runs.
     */
    private void saveSettings() {
        Log.d(TAG, "save settings");

        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray notifications = new JSONArray();
            jsonObject.put("notifications", notifications);

            for (Map.Entry<Integer, Long> entry: readedNotifications.entrySet()) {
                JSONObject notification = new JSONObject();
                notification.put("notificationid", entry.getKey());
                notification.put("dateline", entry.getValue());

                notifications.put(notification);
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("readedNotifications", jsonObject.toString());
            // apply() commits the in-memory change at once and writes it to disk in the
            // background.
            editor.apply();

            Log.i(TAG, "recorded readedNotifications: "+readedNotifications.size());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences must be opened before serverUrl and loadSettings read them. The channel must
        // exist before connectToServer, because a login can call startForeground.
        notificationManager = NotificationManagerCompat.from(this);

        cookieManager = CookieManager.getInstance();

        sharedPreferences = Harmony.getSharedPreferences(this, "Syvetia");
        // serverUrl is read only here, so a changed "serverUrl" preference applies only after the
        // service is created again.
        serverUrl = sharedPreferences.getString("serverUrl", "https://social.example");
        loadSettings();

        createNotificationChannel();
        connectToServer();
    
        Log.i(TAG, "Syvetia service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        handleIntent(intent);

        // START_STICKY lets the system recreate the service after it is killed; the restart may
        // deliver a null intent, which handleIntent ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "Syvetia service destroy");

        // Clears the flag directly; the system already removes a foreground notification when the
        // service is destroyed.
        runnedAsForeground = false;

        disconnectFromServer();
    }

    private void disconnectFromServer() {
        serverConnected = false;
        // socket is assigned in onCreate, since a failing IO.socket call aborts onCreate.
        socket.close();
    }

    private void connectToServer() {
        try {
            // IO.socket only builds the client. Listeners are attached before open() so the first
            // "syvetia" event is not missed, and a bad URL surfaces as a RuntimeException out of
            // onCreate.
            socket = IO.socket(serverUrl);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        listenServer();
        socket.open();
    }

    private void setupIdAndTokenSharedSettings() {
        // Fallback credentials: the defaults -1 and "" both fail the checks in loginToSyvetia, so
        // a missing entry means no login.
        syvetiaUserId = sharedPreferences.getInt("userId", -1);
        syvetiaToken = sharedPreferences.getString("token", "");

        Log.i(TAG, "login with syvetia settings syvetiaUserId=" + syvetiaUserId);
    }

    /**
     * Reads the cookie header string for serverUrl and splits it on "; ". For example, "userid=42;
     * token=abc" gives id 42 and token "abc". The fields are not cleared first, so a key absent
     * from the cookies keeps its earlier value. A non-numeric userid value makes Integer.parseInt
     * throw NumberFormatException.
     */
    private void setupIdAndToken() {
        cookieManager.flush();
        final String allCookies = cookieManager.getCookie(serverUrl);
        if (allCookies == null || allCookies.length() == 0) {
            setupIdAndTokenSharedSettings();
            return;
        }

        Log.w("cookies", "cookies found");

        String[] cookies = allCookies.split("; ");

        for (String cookie : cookies) {
            if (cookie.startsWith("userid=")) {
                syvetiaUserId = Integer.parseInt(cookie.replaceFirst("userid=", ""));

                Log.d(TAG, "found userid = "+syvetiaUserId);
                break;
            }
        }

        for (String cookie : cookies) {
            if (cookie.startsWith("token=")) {
                syvetiaToken = cookie.replaceFirst("token=", "");
                Log.d(TAG, "found token");
                break;
            }
        }

        // If either value is unusable, both fields are overwritten from preferences, even when the
        // cookies supplied one of them.
        if (syvetiaToken == null || syvetiaToken.isEmpty() || syvetiaUserId <= 0) {
            setupIdAndTokenSharedSettings();
        }
    }

    /**
     * Called on every "syvetia" event, on "changedSettings" with ignoreSession true, and through
     * the binder. It returns silently when not connected or when credentials are missing, and
     * otherwise sends "loginToken" with an ack.
     */
    public void loginToSyvetia(boolean ignoreSession) {
        if (!serverConnected) {
            Log.w(TAG, "not connected to syvetia for login");
            return;
        }

        Log.d(TAG, "trying to perform login to syvetia");

        setupIdAndToken();

        if (syvetiaToken == null || syvetiaToken.isEmpty()) {
            return;
        }

        if (syvetiaUserId <= 0) {
            return;
        }

        if (socket == null) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("userid", syvetiaUserId);
            object.put("token", syvetiaToken);
            if (ignoreSession) {
                object.put("ignoreSession", true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "cant put = "+e);
            return;
        }

        socket.emit("loginToken", object, new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    // The ack's first argument is turned into a string and parsed again, so it
                    // must be a JSON object.
                    JSONObject response = new JSONObject(args[0].toString());

                    // A missing "success" throws to the outer catch, leaving isLoggined at its
                    // previous value.
                    isLoggined = response.getBoolean("success");

                    try {
                        notificationsEnabled = response.getJSONObject("user").getJSONObject("settings").getBoolean("androidNotifications");
                    } catch (JSONException ignored) {
                        // A missing user.settings.androidNotifications counts as enabled.
                        notificationsEnabled = true;
                    }

                    Log.i(TAG, "loggined = " + isLoggined + " notifications = " + notificationsEnabled);

                    // A failed login does not call stopAsForeground, so the foreground state is
                    // left as it was.
                    if (isLoggined) {
                        onLogined(response.getJSONObject("user"));
                    }

                } catch (JSONException e) {
                    Log.w(TAG, "can't parse login " + e.toString());
                }
            }
        });
    }

    /**
     * After going foreground, reads the swipe setting; when the setting is missing, the field
     * keeps its previous value. Then the backlog is fetched only when the user's "notifications"
     * count is above 0.
     */
    protected void onLogined(JSONObject user) {
        startAsForeground();

        try {
            notificationsSwipeNoClose = user.getJSONObject("settings").getBoolean("androidNotificationsSwipeNoClose");
            Log.d(TAG, "noCloseOnSwipe = "+notificationsSwipeNoClose);
        } catch (JSONException e) {
            Log.d(TAG, "noCloseOnSwipe (unset) = "+false);
        }

        try {
            if (user.getInt("notifications") > 0) {
                getAndShowNotifications();
            }
        } catch (JSONException e) {
            // A missing or non-integer "notifications" count is rethrown unchecked instead of
            // logged.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends "notifications" with the stored credentials, then posts each entry whose "readed" flag
     * is false. A malformed entry throws and skips every entry after it.
     */
    private void getAndShowNotifications() {
        if (!notificationsEnabled) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("userid", syvetiaUserId);
            object.put("token", syvetiaToken);
        } catch (JSONException e) {
            Log.e(TAG, "cant put = "+e);
            return;
        }

        socket.emit("notifications", object, new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject response = new JSONObject(args[0].toString());

                    JSONArray notifications = response.getJSONArray("notifications");

                    for (int i = 0; i < notifications.length(); i++) {
                       JSONObject notification = notifications.getJSONObject(i);

                       if (notification.getBoolean("readed")) {
                           continue;
                       }

                       Log.d(TAG, "show previous notification " + notification.getInt("notificationid") + " postid = " +notification.getInt("postid"));

                       // enableSound is false, so backlog notifications are posted silent; ids
                       // already in readedNotifications are filtered out inside sendNotification.
                       sendNotification(
                               notification.getInt("notificationid"),
                               notification.getString("title"),
                               notification.getString("readableText"),
                               false,
                               notification.getInt("postid"),
                               notification.getInt("sourceuserid"),
                               notification.getInt("sourceavatarrevision"),
                               notification.getString("sourceusername")
                       );
                    }

                } catch (JSONException e) {
                    Log.w(TAG, "can't parse login " + e.toString());
                }
            }
        });
    }

    /**
     * Clears only isLoggined and the token; the user id and socket stay. Event handlers stop
     * posting because they check isLoggined, but the next "syvetia" event logs in again from
     * cookies or preferences.
     */
    public void logoutToSyvetia() {
        Log.i(TAG, "logoff from syvetia");

        isLoggined = false;
        syvetiaToken = null;

        stopAsForeground();
    }

    private void listenServer() {
        // The server's "syvetia" event starts each connection. The client answers with its
        // identity and then logs in, so every reconnect logs in again.
        socket.on("syvetia", (Object... args) -> {
            Log.i(TAG, "server connected");

            JSONObject object = new JSONObject();
            try {
                // The handshake always sends client "android" and language "en".
                object.put("client", "android");
                object.put("language", "en");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            socket.emit("syvetia", object);

            // Must be set before the login call, because loginToSyvetia returns early while
            // serverConnected is false.
            serverConnected = true;

            loginToSyvetia(false);
        });

        // Only reacts for the current user. The forced re-login refreshes notificationsEnabled and
        // the swipe setting, and runs the backlog fetch again through onLogined.
        socket.on("changedSettings", (Object... args) -> {
            try {
                JSONObject response = new JSONObject(args[0].toString());
                if (response.getInt("userid") == syvetiaUserId) {
                    Log.i(TAG, "settings changed");
                    loginToSyvetia(true);
                }
            } catch (JSONException e) {
                Log.w(TAG, "can't parse settings " + e.toString());
            }
        });

        // All fields are read before any gating, so an event missing a field is dropped even for
        // another user. The text and post id come from the nested "post" object.
        socket.on("notification", (Object... args) -> {
            JSONObject response;
            try {
                response = new JSONObject(args[0].toString());
            } catch (JSONException e) {
                Log.w(TAG, "can't parse notification " + e.toString());
                return;
            }

            int userId;
            int avatarRevision;
            int postId;
            int notificationId;
            String title;
            String readableText;
            String sourceUserName;
            int sourceUserId;
            try {
                userId = response.getInt("userid");
                sourceUserId = response.getInt("sourceuserid");
                avatarRevision = response.getInt("sourceavatarrevision");
                title = response.getString("title");
                readableText = response.getJSONObject("post").getString("readableText");
                postId = response.getJSONObject("post").getInt("postid");
                notificationId = response.getInt("notificationid");
                sourceUserName = response.getString("sourceusername");
            } catch (JSONException e) {
                Log.w(TAG, "can't parse notification " + e.toString());
                return;
            }

            // Checks, in order, that the user is logged in, the event is for this user, and
            // notifications are enabled; any failure drops the event without logging.
            if (!isLoggined) {
                return;
            }

            if (userId != syvetiaUserId) {
                return;
            }

            if (!notificationsEnabled) {
                return;
            }

            Log.d(TAG, "notification: " + args[0].toString());

            sendNotification(notificationId, title, readableText, true, postId, sourceUserId, avatarRevision, sourceUserName);
        });

        // Cancels the displayed notification with that id; it does not add the id to
        // readedNotifications, so a later fetch can show it again if the server still reports it
        // unread.
        socket.on("readNotification", (Object... args) -> {
            JSONObject response;
            try {
                response = new JSONObject(args[0].toString());
            } catch (JSONException e) {
                Log.w(TAG, "can't parse notification " + e.toString());
                return;
            }

            int userId;
            int notificationId;
            try {
                notificationId = response.getInt("notificationid");
                userId = response.getInt("userid");
            } catch (JSONException e) {
                Log.w(TAG, "can't parse notification " + e.toString());
                return;
            }

            if (!isLoggined) {
                return;
            }

            if (userId != syvetiaUserId) {
                return;
            }

            Log.d(TAG, "read notification: " + args[0].toString());

            readNotification(notificationId);
        });

        // Cancels every notification this app has posted, for the logged-in user only.
        socket.on("readAllNotifications", (Object... args) -> {
            JSONObject response;
            try {
                response = new JSONObject(args[0].toString());
            } catch (JSONException e) {
                Log.w(TAG, "can't parse notification " + e.toString());
                return;
            }

            int userId;
            try {
                userId = response.getInt("userid");
            } catch (JSONException e) {
                Log.w(TAG, "can't parse notification " + e.toString());
                return;
            }

            if (!isLoggined) {
                return;
            }

            if (userId != syvetiaUserId) {
                return;
            }

            Log.d(TAG, "read all notifications: " + args[0].toString());

            readNotificationAll();
        });
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. Creating a channel that already exists keeps the user's
        // settings, so running this on each onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("syvetia_notification", "Syvetia", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Syvetia notification");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Acts only on intents with "notification" true and a "notificationid" above 0. When
     * swipe-no-close is on and the call is not a user action (the delete intent passes false), the
     * id is stored with the current epoch seconds and saved, which blocks sendNotification from
     * showing it again until loadSettings drops it a day later. The server is not told in that
     * case. Otherwise it sends "readNotification" to the server with the credentials.
     */
    public void dissmissNotification(Intent intent, boolean isUserAction) {
        if (intent.getBooleanExtra("notification", false)) {
            int notificationId = intent.getIntExtra("notificationid", -1);
            if (notificationId > 0) {
                Log.i(TAG, "dissmiss notification "+notificationId);

                if (notificationsSwipeNoClose && !isUserAction) {
                    long currentTimeStamp = System.currentTimeMillis() / 1000;

                    readedNotifications.put(notificationId, currentTimeStamp);

                    saveSettings();

                    Log.i(TAG, "ignore remote dissmiss notification "+notificationId);

                    return;
                }

                JSONObject object = new JSONObject();
                try {
                    object.put("userid", syvetiaUserId);
                    object.put("token", syvetiaToken);
                    object.put("notificationid", notificationId);
                } catch (JSONException e) {
                    Log.e(TAG, "cant put = "+e);
                    return;
                }

                socket.emit("readNotification", object, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            JSONObject response = new JSONObject(args[0].toString());
                            Log.d(TAG, "read notification success = " + response.getBoolean("success"));

                        } catch (JSONException e) {
                            Log.w(TAG, "can't parse login " + e.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * Only the dismiss action is handled, always with isUserAction false, so swipes follow the
     * swipe-no-close rule.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(ACTION_DISMISS_NOTIFICATION)) {
            dissmissNotification(intent, false);
        }
    }

    /**
     * Builds and posts one notification whose id is both the server notification id and the system
     * notification id.
     */
    private void sendNotification(int id, String title, String text, boolean enableSound, int postid, int userid, int revision, String username) {
        if (readedNotifications.containsKey(id)) {
            Log.d(TAG, "Ignore show notification because in readed dissmiss list: "+id);
            return;
        }

        // Without the notification permission (Android 13 and above), nothing is posted and the
        // notification is not recorded as read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Need permission to send notifications");

            return;
        }

        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setAction(ACTION_OPEN_NOTIFICATION);
        activityIntent.putExtra("notification", true);
        activityIntent.putExtra("notificationid", id);

        if (postid > 0) {
            // Added only for positive ids, so otherwise the extra is absent rather than 0.
            activityIntent.putExtra("postid", postid);
        }

        // Intent extras do not count in PendingIntent matching, so the request code id gives each
        // notification its own PendingIntent and keeps its extras from being replaced by
        // another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, activityIntent, PendingIntent.FLAG_IMMUTABLE);

        // The delete intent carries the same "notification" and "notificationid" extras that
        // dissmissNotification checks, and is delivered through onStartCommand.
        final Intent remoteIntent = new Intent(this, SyvetiaService.class);
        remoteIntent.setAction(ACTION_DISMISS_NOTIFICATION);
        remoteIntent.putExtra("notification", true);
        remoteIntent.putExtra("notificationid", id);
        PendingIntent deleteIntent = PendingIntent.getService(this, id, remoteIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "syvetia_notification")
                .setSmallIcon(R.drawable.ic_notification_syvetia)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deleteIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Live events pass true and use the channel's default sound; backlog posts are silent.
        if (!enableSound) {
            builder.setSilent(true);
        }

        if (revision > 0) {
            // For example, user 7 with revision 3 gives serverUrl +
            // "/customavatars/avatar7_3.gif". A revision of 0 or less skips the download and posts
            // at once.
            String avaurl = serverUrl + "/customavatars/avatar" + userid + "_" + revision + ".gif";

            // Glide loads asynchronously. The builder is captured and posted from whichever
            // callback fires: with the avatar as the Person icon, or without an icon when the load
            // fails or is cleared.
            Glide.with(SyvetiaService.this).asBitmap().load(avaurl).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Log.i(TAG, "send notification to screen without avatar" + " title: " + title + " text: " + text + " id = " + id);

                    Person person = new Person.Builder()
                            .setName(username != null ? username : title)
                            .setIcon(IconCompat.createWithBitmap(resource))
                            .build();

                    builder.setStyle(
                            new NotificationCompat.MessagingStyle(person).addMessage(text, System.currentTimeMillis(), person)
                    );

                    notificationManager.notify(id, builder.build());
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // A failed download falls through to the cleared path, so the notification is
                    // still posted, only without an avatar.
                    onLoadCleared(errorDrawable);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    Log.w(TAG, "send notification to screen without avatar (failed glide)" + " title: " + title + " text: " + text + " id = " + id);

                    Person person = new Person.Builder()
                            .setName(username != null ? username : title)
                            .build();

                    builder.setStyle(
                            new NotificationCompat.MessagingStyle(person).addMessage(text, System.currentTimeMillis(), person)
                    );

                    notificationManager.notify(id, builder.build());
                }
            });
        } else {
            Log.i(TAG, "send notification to screen without avatar" + " title: " + title + " text: " + text + " id = " + id);

            Person person = new Person.Builder()
                    .setName(username != null ? username : title)
                    .build();

            builder.setStyle(
                    new NotificationCompat.MessagingStyle(person).addMessage(text, System.currentTimeMillis(), person)
            );

            notificationManager.notify(id, builder.build());
        }
    }

    /**
     * Only removes the notification from the screen; the read list and the server are not touched.
     */
    void readNotification(int notificationId) {
        Log.i(TAG, "cancel notification id = "+notificationId);

        notificationManager.cancel(notificationId);
    }

    void readNotificationAll() {
        Log.i(TAG, "cancel all notications");

        notificationManager.cancelAll();
    }
}
