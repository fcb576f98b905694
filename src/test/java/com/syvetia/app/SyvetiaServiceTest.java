/*
 * Runs SyvetiaService under Robolectric against the Node script stubs/server.js, launched for each
 * test and driven over the process's stdin and stdout with one JSON command and one JSON answer
 * per line. Before each test, the server's port becomes serverUrl in the cleared Syvetia
 * preferences, the notification permission is granted, and two users are created. After each test,
 * the service is destroyed and then the process is stopped. Tests start the service, with or
 * without saved credentials, push notifications, reads and settings through send, and use await to
 * wait for the effects on NotificationManager, the foreground state and the logins and reads the
 * server records.
 */
package com.syvetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.frybits.harmony.Harmony;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.function.BooleanSupplier;

/** SyvetiaService against the stand-in social server in stubs/, started for each test. */
@RunWith(RobolectricTestRunner.class)
public class SyvetiaServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    /**
     * Robolectric's notification shadow records posted and cancelled notifications by id. The
     * tests read it to see what the service showed.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private SharedPreferences settings;
    private Process server;
    /**
     * commands writes to the server's stdin and answers reads its stdout. Each send writes one
     * line and reads one line back.
     */
    private BufferedWriter commands;
    private BufferedReader answers;
    private String serverUrl;
    private ServiceController<SyvetiaService> controller;

    @Before
    public void startServer() throws Exception {
        // The script's error output goes straight to the test's stderr, so only protocol lines
        // reach answers.
        server = new ProcessBuilder("node", "stubs/server.js").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        commands = new BufferedWriter(new OutputStreamWriter(server.getOutputStream()));
        answers = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The script's first output line is "listening " followed by the port. Stripping the
        // prefix leaves the port for the local URL.
        serverUrl = "http://127.0.0.1:" + answers.readLine().replace("listening ", "");
        settings = Harmony.getSharedPreferences(app, "Syvetia");
        // commit rather than apply, so the service sees the URL, and nothing left over from an
        // earlier test, as soon as it starts.
        settings.edit().clear().putString("serverUrl", serverUrl).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // User 1 has Android notifications on. User 2 has empty settings and avatar revision 3,
        // and is the source user in the avatar test.
        send("{'cmd':'user','id':1,'token':'t1','name':'Ann','settings':{'androidNotifications':true}}");
        send("{'cmd':'user','id':2,'token':'t2','name':'Bob','avatarRevision':3,'settings':{}}");
    }

    @After
    public void stopServer() {
        if (controller != null) {
            // The service is destroyed before the process goes away, so it stops using the server
            // first.
            controller.destroy();
        }
        server.destroy();
    }

    /** One command to the stand-in server ('quotes' stand for "quotes"), and its answer. */
    private JSONObject send(String command) {
        try {
            // Every single quote becomes a double quote, so a command cannot carry a literal
            // apostrophe in its data.
            commands.write(command.replace('\'', '"') + "\n");
            commands.flush();
            // Blocks until the server writes its answer line. Any I/O or JSON error becomes an
            // AssertionError and fails the test.
            return new JSONObject(answers.readLine());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject state() {
        // The server's view of user 1: whether it identified, its logins list and its
        // notifications.
        return send("{'cmd':'state','userid':1}");
    }

    private JSONObject serverNotification(int id) {
        JSONArray all = state().optJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optInt("notificationid") == id) {
                return all.optJSONObject(i);
            }
        }
        return null;
    }

    private void notify(int id, int sourceUserId, String extra) {
        // Builds a notification for user 1 whose title and text come from its id and whose post id
        // is id + 100, so id 21 points to post 121. extra is inserted inside the object and must
        // start with a comma.
        send("{'cmd':'notify','userid':1,'notificationid':" + id + ",'title':'Title " + id + "','text':'Text " + id
                + "','postid':" + (id + 100) + ",'sourceuserid':" + sourceUserId + extra + "}");
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 250 tries 20 ms apart, about five seconds, idling the main looper each time so the
        // service's posted work runs. The final assert names the awaited event if it never
        // happens.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Starts the service as MainActivity's startService would on a device. */
    private SyvetiaService startService() {
        if (controller != null) {
            controller.destroy();
        }
        // startCommand(0, 1) matches a startService with flags 0 and start id 1. Any earlier
        // controller is destroyed first, so only one service instance runs.
        controller = Robolectric.buildService(SyvetiaService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private SyvetiaService startLoggedIn() throws InterruptedException {
        // Saved credentials for user 1, so the service can log in without the page.
        settings.edit().putInt("userId", 1).putString("token", "t1").commit();
        SyvetiaService service = startService();
        await("logged in", () -> inForeground(service));
        return service;
    }

    private static boolean inForeground(SyvetiaService service) {
        ShadowService shadow = shadowOf(service);
        // In the foreground means a foreground notification has been set and the foreground has
        // not been stopped since.
        return shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped();
    }

    /** MainActivity started from the launcher and bound to the running service, as on a device. */
    private MainActivity.SyvetiaJavaScriptInterface joinMainActivity(SyvetiaService service, Intent intent) {
        // Registers the running service's own binder for bindService, so the new MainActivity's
        // bridge calls reach this same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyvetiaService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                intent != null ? intent : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        return (MainActivity.SyvetiaJavaScriptInterface) shadowOf(webView).getJavascriptInterface("SyvetiaAndroid");
    }

    private void swipeAway(int id) {
        // The intent saved in the deleteIntent is what a swipe would send. It is delivered to the
        // service as start id 2.
        Intent delete = shadowOf(notifications.getNotification(id).deleteIntent).getSavedIntent();
        controller.withIntent(delete).startCommand(0, 2);
    }

    @Test
    public void logsInFromCookiesOrSavedSettings() throws Exception {
        SyvetiaService service = startService();
        // Without credentials the service identifies but does not log in. The pause gives a late
        // login attempt time to show up before the count is checked.
        await("identified", () -> state().optInt("identified") == 1);
        Thread.sleep(200);
        assertEquals(0, state().getJSONArray("logins").length());
        assertFalse(inForeground(service));

        MainActivity.SyvetiaJavaScriptInterface page = joinMainActivity(service, null);
        // The server refuses the wrong token: one login is recorded, and the service stays out of
        // the foreground.
        page.loginPerformed(1, "wrong");
        await("refused", () -> state().optJSONArray("logins").length() == 1);
        Thread.sleep(200);
        assertFalse(inForeground(service));
        page.loginPerformed(1, "t1");
        await("logged in from settings", () -> inForeground(service));

        settings.edit().remove("userId").remove("token").commit();
        // With the settings keys removed, the cookies for the server URL are the only source of
        // user id and token. The third recorded login must be the one that succeeded.
        CookieManager.getInstance().setCookie(serverUrl, "userid=1");
        CookieManager.getInstance().setCookie(serverUrl, "token=t1");
        SyvetiaService fromCookies = startService();
        await("logged in from cookies", () -> inForeground(fromCookies));
        assertTrue(state().getJSONArray("logins").getJSONObject(2).getBoolean("success"));
    }

    @Test
    public void backlogPostsUnreadOnesSilentlyButNotRecentlyDismissed() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Records 13 as dismissed a minute ago and 14 as dismissed 90000 seconds, 25 hours, ago.
        // The backlog below holds 13 back but shows 14 again.
        settings.edit().putString("readedNotifications", "{'notifications':[{'notificationid':13,'dateline':" + (now - 60)
                + "},{'notificationid':14,'dateline':" + (now - 90000) + "}]}").commit();
        notify(11, 4, "");
        // readed true marks 12 as already read, so the backlog does not post it.
        notify(12, 4, ",'readed':true");
        notify(13, 4, "");
        notify(14, 4, "");
        startLoggedIn();

        await("backlog posted", () -> notifications.getNotification(14) != null);
        assertNotNull(notifications.getNotification(11));
        assertNull(notifications.getNotification(12));
        assertNull(notifications.getNotification(13));
        // Backlog notifications go to the silent group, while live ones get no group.
        assertEquals(NotificationCompat.GROUP_KEY_SILENT, notifications.getNotification(14).getGroup());

        controller.destroy();
        controller = null;
        // With androidNotifications off for user 1, the next login posts nothing from the backlog.
        send("{'cmd':'settings','userid':1,'settings':{'androidNotifications':false}}");
        notify(15, 4, "");
        startLoggedIn();
        Thread.sleep(300);
        assertNull(notifications.getNotification(15));
    }

    @Test
    public void liveNotificationsForThisUserArePostedWithSound() throws Exception {
        startLoggedIn();
        // Malformed event data is skipped without stopping the listener, since notification 21
        // sent afterwards is still posted.
        send("{'cmd':'emit','event':'notification','data':'not json'}");
        // A notification for user 2 is not shown while user 1 is logged in.
        send("{'cmd':'notify','userid':2,'notificationid':20,'title':'t','text':'x','postid':5,'sourceuserid':1}");
        notify(21, 4, "");
        await("posted", () -> notifications.getNotification(21) != null);
        assertNull(notifications.getNotification(20));

        Notification posted = notifications.getNotification(21);
        assertNull(posted.getGroup());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("syvetia_open_notification", open.getAction());
        assertEquals(21, open.getIntExtra("notificationid", -1));
        assertEquals(121, open.getIntExtra("postid", -1));
        // The delete intent targets the service, which handles the swipe as a start command.
        assertTrue(shadowOf(posted.deleteIntent).isService());

        notify(22, 2, "");
        // Both come from user 2. The one without sourceavatarrevision gets a person icon, and the
        // one naming revision 9 gets none.
        notify(23, 2, ",'sourceavatarrevision':9");
        await("posted with and without avatar", () -> notifications.getNotification(22) != null && notifications.getNotification(23) != null);
        assertNotNull(NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications.getNotification(22)).getUser().getIcon());
        assertNull(NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications.getNotification(23)).getUser().getIcon());

        // With the permission denied on this SDK level, the next notification is not posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notify(24, 4, "");
        Thread.sleep(300);
        assertNull(notifications.getNotification(24));

        // Before Android 13 there is no such permission to ask for.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        // The permission stays denied, yet at SDK level 32 the notification is posted.
        notify(25, 4, "");
        await("posted on Android 12", () -> notifications.getNotification(25) != null);
    }

    @Test
    public void readStateCancelsThisUsersNotifications() throws Exception {
        startLoggedIn();
        notify(41, 4, "");
        notify(42, 4, "");
        await("posted", () -> notifications.getNotification(42) != null);

        // Only the read of 41 by user 1 cancels a notification. The read and read-all for user 2
        // leave 42 in place. Notification 43 is sent afterwards, so its arrival shows the earlier
        // events have been handled.
        send("{'cmd':'read','userid':1,'notificationid':41}");
        send("{'cmd':'emit','event':'readNotification','data':{'userid':2,'notificationid':42}}");
        send("{'cmd':'readAll','userid':2}");
        notify(43, 4, "");
        await("read one", () -> notifications.getNotification(41) == null && notifications.getNotification(43) != null);
        assertNotNull(notifications.getNotification(42));

        // A read-all for user 1 cancels every notification still shown.
        send("{'cmd':'readAll','userid':1}");
        await("read all", () -> notifications.getNotification(42) == null && notifications.getNotification(43) == null);
    }

    @Test
    public void changedSettingsLogInAgainAndTakeEffect() throws Exception {
        startLoggedIn();
        // A settings change for user 2 triggers nothing. The change for user 1 makes the service
        // log in again with ignoreSession true, and the new setting then suppresses notification
        // 51.
        send("{'cmd':'settings','userid':2,'settings':{}}");
        send("{'cmd':'settings','userid':1,'settings':{'androidNotifications':false}}");
        await("logged in again", () -> state().optJSONArray("logins").length() == 2);
        assertTrue(state().getJSONArray("logins").getJSONObject(1).getBoolean("ignoreSession"));
        notify(51, 4, "");
        Thread.sleep(300);
        assertNull(notifications.getNotification(51));
        // Read, so that the backlog of the next login does not show it.
        send("{'cmd':'read','userid':1,'notificationid':51}");

        // With swipe-no-close on, a swipe only records the id in the local readedNotifications and
        // leaves the server copy unread.
        send("{'cmd':'settings','userid':1,'settings':{'androidNotifications':true,'androidNotificationsSwipeNoClose':true}}");
        await("logged in once more", () -> state().optJSONArray("logins").length() == 3);
        notify(52, 4, "");
        await("posted", () -> notifications.getNotification(52) != null);
        swipeAway(52);
        assertTrue(settings.getString("readedNotifications", "").contains("52"));
        assertFalse(serverNotification(52).getBoolean("readed"));
    }

    @Test
    public void swipingMarksReadUnlessSwipeNoCloseAndOpeningAlwaysDoes() throws Exception {
        startLoggedIn();
        notify(61, 4, "");
        await("posted", () -> notifications.getNotification(61) != null);
        swipeAway(61);
        // Without swipe-no-close, a swipe marks the notification read on the server.
        await("read on the server", () -> serverNotification(61).optBoolean("readed"));

        send("{'cmd':'settings','userid':1,'settings':{'androidNotificationsSwipeNoClose':true}}");
        await("logged in again", () -> state().optJSONArray("logins").length() == 2);
        notify(62, 4, "");
        await("posted", () -> notifications.getNotification(62) != null);
        swipeAway(62);
        Thread.sleep(200);
        assertFalse(serverNotification(62).getBoolean("readed"));

        controller.destroy();
        controller = null;
        notify(63, 4, "");
        // Clearing the tray lets the next login's backlog decide what comes back: 63 is unread and
        // shown, while 62 was swiped, is recorded locally, and stays away.
        manager.cancelAll();
        SyvetiaService service = startLoggedIn();
        await("backlog posted", () -> notifications.getNotification(63) != null);
        assertNull(notifications.getNotification(62));

        // Opening 63 through its content intent makes MainActivity ask the service to dismiss it
        // as a user action. That marks it read on the server even with swipe-no-close on.
        joinMainActivity(service, shadowOf(notifications.getNotification(63).contentIntent).getSavedIntent());
        await("opened is read on the server", () -> serverNotification(63).optBoolean("readed"));
    }

    @Test
    public void logoutLeavesTheForegroundAndDropsNotifications() throws Exception {
        SyvetiaService service = startService();
        // The service starts without credentials here, and the page logs in through the bridge
        // once the service has identified.
        MainActivity.SyvetiaJavaScriptInterface page = joinMainActivity(service, null);
        await("identified", () -> state().optInt("identified") == 1);
        page.loginPerformed(1, "t1");
        await("logged in", () -> inForeground(service));

        page.logOutPerformed();
        // Logging out stops the foreground at once, and notifications sent afterwards are not
        // shown.
        assertTrue(shadowOf(service).isForegroundStopped());
        notify(71, 4, "");
        Thread.sleep(300);
        assertNull(notifications.getNotification(71));
    }
}
