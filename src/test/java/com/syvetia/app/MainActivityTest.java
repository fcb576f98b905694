/*
 * Drives MainActivity under Robolectric and checks how it loads pages into its WebView, talks to
 * SyvetiaService over a binder, and answers the page's SyvetiaAndroid bridge. Before each test,
 * registerService makes bindService hand out the recording binder, so every service call lands in
 * serviceCalls as a short string. WebView state is read through ShadowRecordingWebView, whose
 * scripts list keeps each evaluated script in order. idle advances the main looper's clock so that
 * posted and delayed work runs. Intents, the content resolver, the download manager, connectivity
 * callbacks and the Google login activity are all exercised through Robolectric shadows.
 */
package com.syvetia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.frybits.harmony.Harmony;
import com.syvetia.stubs.GoogleCredentialProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingWebView.class)
public class MainActivityTest {

    /**
     * The Robolectric application. Its shadow records started activities and services, grants
     * permissions, and holds the binder registered for SyvetiaService.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the notification test polls this list while the dismiss call may be
     * made from another thread.
     */
    private final List<String> serviceCalls = Collections.synchronizedList(new ArrayList<>());

    /** The binder MainActivity gets for SyvetiaService, recording what it is asked. */
    private final ISyvetiaService.Stub service = new ISyvetiaService.Stub() {
        // The notificationid extra defaults to -1, so an intent without an id is recorded as
        // "dismiss -1 true" or "dismiss -1 false".
        @Override
        public void dissmissNotification(Intent intent, boolean isUserAction) {
            serviceCalls.add("dismiss " + intent.getIntExtra("notificationid", -1) + " " + isUserAction);
        }

        @Override
        public void loginToSyvetia(boolean ignoreSession) {
            // loginPerformed on the bridge leads to "login false" here, which
            // webLoginAndLogoutAreHandedToSettingsAndService expects.
            serviceCalls.add("login " + ignoreSession);
        }

        @Override
        public void logoutToSyvetia() {
            serviceCalls.add("logout");
        }
    };

    @Before
    public void registerService() {
        // Runs before any activity is built, so the bindService that MainActivity makes during
        // setup connects to this recording binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyvetiaService.class), service);
    }

    private ActivityController<MainActivity> start(Intent intent) {
        // setup() carries the activity through create, start, resume and visible, so onCreate has
        // handled the intent by the time this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private ActivityController<MainActivity> launchController() {
        // The launcher intent matches a tap on the app icon. It carries no data, and
        // launcherStartLoadsHomeAndJoinsService shows it loads the home page.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private MainActivity launch() {
        return launchController().get();
    }

    private static ShadowRecordingWebView web(MainActivity activity) {
        // Shadow.extract yields ShadowRecordingWebView because the class's Config registers it as
        // the WebView shadow.
        return Shadow.extract(activity.findViewById(R.id.webView));
    }

    private static MainActivity.SyvetiaJavaScriptInterface bridge(MainActivity activity) {
        // The cast fails if something else is registered under SyvetiaAndroid. The result is null
        // if no interface was added under that name.
        return (MainActivity.SyvetiaJavaScriptInterface) web(activity).getJavascriptInterface("SyvetiaAndroid");
    }

    private static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task due within that
        // time. idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launcherStartLoadsHomeAndJoinsService() {
        MainActivity activity = launch();

        assertEquals("https://syvetia.com/", web(activity).getLastLoadedUrl());
        assertNotNull(bridge(activity));
        ShadowApplication shadowApp = shadowOf(app);
        // getNextStartedService returns the first recorded startService. A launch must both start
        // the service and bind to it, which gives exactly one bound connection.
        assertEquals(SyvetiaService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        // On first launch without the grant, the activity requests POST_NOTIFICATIONS and nothing
        // else.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, a fresh launch requests nothing, so that activity's last
        // requested permission is null.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    /** The page's googleLogin() starts SyvetiaLogin; runs it as a device without a system credential service would. */
    private SyvetiaLogin runGoogleLogin(MainActivity main) {
        bridge(main).googleLogin();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SyvetiaLogin.class.getName(), started.getComponent().getClassName());
        ActivityController<SyvetiaLogin> login = Robolectric.buildActivity(SyvetiaLogin.class, started);
        // The base context has to be changed before setup, because onCreate asks Credential
        // Manager for a credential right away.
        ShadowContextImpl base = Shadow.extract(login.get().getBaseContext());
        base.removeSystemService(Context.CREDENTIAL_SERVICE);
        login.setup();
        // Runs the credential callback posted to the main executor, so the login activity has
        // already acted and finished when this returns.
        idle(0);
        return login.get();
    }

    @Test
    public void googleLoginHandsTheTokenToThePageOrSaysItFailed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> main = launchController();
        // With no account set, the request fails. SyvetiaLogin shows the failure toast and
        // finishes without starting MainActivity.
        assertTrue(runGoogleLogin(main.get()).isFinishing());
        assertEquals(app.getString(R.string.google_login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The token set here is expected to appear in the page's script. Resetting it in finally
        // keeps a failed assertion from leaving the account set for later tests.
        GoogleCredentialProvider.setAccount("user@example.com", "id-token-42");
        try {
            assertTrue(runGoogleLogin(main.get()).isFinishing());
        } finally {
            GoogleCredentialProvider.setAccount(null, null);
        }
        Intent handOver = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), handOver.getComponent().getClassName());
        // newIntent delivers the hand-over to the activity that is already running, through
        // onNewIntent, instead of building a new instance.
        main.newIntent(handOver);
        WebView webView = main.get().findViewById(R.id.webView);
        // The shadow WebView fetches nothing, so the page-finished callback is called directly to
        // trigger the script injection that carries the token.
        web(main.get()).getWebViewClient().onPageFinished(webView, "https://syvetia.com/");
        String scripts = String.join("\n", web(main.get()).scripts);
        // The message argument prints every recorded script if the assertion fails.
        assertTrue(scripts, scripts.contains("window.googleToken = \"id-token-42\""));
        assertTrue(scripts.contains("window.performLogin({credential: window.googleToken})"));
    }

    @Test
    public void deepLinksOpenTheMatchingPage() {
        for (String link : new String[]{"https://syvetia.com/post/7", "https://www.syvetia.com/post/7",
                "http://syvetia.com/post/7", "http://www.syvetia.com/post/7", "syvetia://post/7"}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            assertEquals(link, MainActivity.class.getName(),
                    app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            // Setting the class name lets start() build MainActivity directly after the implicit
            // intent has been checked for resolution.
            intent.setClassName(app, MainActivity.class.getName());
            assertEquals("https://syvetia.com/post/7", web(start(intent).get()).getLastLoadedUrl());
        }

        ActivityController<MainActivity> running = launchController();
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("syvetia://profile/3")));
        assertEquals("https://syvetia.com/profile/3", web(running.get()).getLastLoadedUrl());
        // A link to the bare home page leaves the current page in place, so the last loaded URL
        // stays the profile.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://syvetia.com/")));
        assertEquals("https://syvetia.com/profile/3", web(running.get()).getLastLoadedUrl());
    }

    /** Answers the resolver's MIME type for content://shared/photo and content://shared/later only. */
    public static class SharedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The notes.txt and blob URIs get null here. The test still expects text/plain and
         * application/octet-stream for them, so those two types do not come from this provider.
         */
        @Override public String getType(Uri uri) { return uri.getPath().equals("/photo") ? "image/png" : uri.getPath().equals("/later") ? "text/plain; charset=\"utf-8\"" : null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void sharedFilesReachThePageInOrderOnceItIsReady() throws Exception {
        ShadowContentResolver.registerProviderInternal("shared", new SharedFiles());
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        byte[] photo = new byte[100];
        Arrays.fill(photo, (byte) 7);
        String[][] files = {{"content://shared/photo", "image/png"}, {"content://shared/notes.txt", "text/plain"},
                {"content://shared/blob", "application/octet-stream"}, {"content://shared/later", "text/plain; charset=\"utf-8\""}};
        for (String[] file : files) {
            // The photo is 100 bytes of value 7. Each other file holds its own URI text as
            // content, which makes every expected payload easy to rebuild in the check below.
            resolver.registerInputStream(Uri.parse(file[0]), new ByteArrayInputStream(file[0].equals(files[0][0]) ? photo : file[0].getBytes()));
        }
        ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(Uri.parse(files[0][0]), Uri.parse(files[1][0]), Uri.parse(files[2][0])));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);

        ActivityController<MainActivity> main = start(send.setClassName(app, MainActivity.class.getName()));
        List<String> scripts = web(main.get()).scripts;
        // Files from the launching intent are held back until the page signals it is ready, so no
        // script has run yet.
        assertTrue(scripts.isEmpty());
        // onSyvetiaReady releases the three held files. The single ACTION_SEND that follows
        // arrives while the page is ready and is sent at once, which gives four scripts in
        // delivery order.
        bridge(main.get()).onSyvetiaReady();
        main.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse(files[3][0])));

        assertEquals(4, scripts.size());
        for (int i = 0; i < files.length; i++) {
            // Both arguments are double-quoted JSON strings, which JS reads the same way.
            String prefix = "window.appJS(\"attachFile\", ";
            assertTrue(scripts.get(i), scripts.get(i).startsWith(prefix) && scripts.get(i).endsWith(");"));
            // Wrapping the argument in brackets lets JSONArray parse the quoted literal and
            // unescape it into the JSON text the page receives. The -2 drops the trailing ");".
            String json = new JSONArray("[" + scripts.get(i).substring(prefix.length(), scripts.get(i).length() - 2) + "]").getString(0);
            // A raw newline in the page's string is rejected by its JSON.parse.
            assertFalse(json.contains("\n"));
            JSONObject attached = new JSONObject(json);
            // For the later file, the full content type, charset parameter included, must be
            // passed through unchanged.
            assertEquals(files[i][1], attached.getString("mimeType"));
            byte[] content = i == 0 ? photo : files[i][0].getBytes();
            // The 100-byte photo encodes to 136 Base64 characters, which is more than one
            // 76-character line. That makes the photo the case where a line break in the encoding
            // would show up.
            assertArrayEquals(content, Base64.decode(attached.getString("file"), Base64.DEFAULT));
        }
    }

    @Test
    public void openingANotificationShowsItsPostAndDismissesIt() throws Exception {
        // Carries notificationid 5 and no postid. The activity should load the home page and ask
        // the service to dismiss notification 5 as a user action.
        Intent open = new Intent("syvetia_open_notification").setClassName(app, MainActivity.class.getName())
                .putExtra("notification", true).putExtra("notificationid", 5);
        // The binder connects only after onCreate has handled the intent.
        ActivityController<MainActivity> main = start(open);
        assertEquals("https://syvetia.com/", web(main.get()).getLastLoadedUrl());
        // Waits at most 100 rounds of 20 ms, about two seconds, for the dismiss call and stops as
        // soon as it is recorded.
        for (int i = 0; i < 100 && serviceCalls.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(Collections.singletonList("dismiss 5 true"), serviceCalls);

        main.newIntent(new Intent(open).putExtra("notificationid", 6).putExtra("postid", 9));
        assertEquals("https://syvetia.com/post/9", web(main.get()).getLastLoadedUrl());
        assertEquals(Arrays.asList("dismiss 5 true", "dismiss 6 true"), serviceCalls);
    }

    @Test
    public void webLoginAndLogoutAreHandedToSettingsAndService() throws Exception {
        MainActivity.SyvetiaJavaScriptInterface bridge = bridge(launch());
        // The same Harmony preferences file, named Syvetia, that the bridge writes the login to.
        SharedPreferences settings = Harmony.getSharedPreferences(app, "Syvetia");

        // loginPerformed stores the user id and token and asks the service to log in without
        // ignoring the session. logOutPerformed removes both keys and logs the service out.
        bridge.loginPerformed(12, "secret");
        assertEquals(12, settings.getInt("userId", -1));
        assertEquals("secret", settings.getString("token", null));
        bridge.logOutPerformed();
        assertFalse(settings.contains("userId") || settings.contains("token"));
        assertEquals(Arrays.asList("login false", "logout"), serviceCalls);
    }

    @Test
    public void textZoomIsAppliedStoredAndRestored() throws Exception {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        // The new zoom is applied on the UI thread, so idle(0) runs the posted change before the
        // setting is read.
        bridge(activity).setTextZoom(130);
        idle(0);
        assertEquals(130, webView.getSettings().getTextZoom());

        // The page calls the bridge from its own thread; the value is read on the UI thread.
        FutureTask<Integer> zoom = new FutureTask<>(() -> bridge(activity).getTextZoom());
        // The test thread idles the paused main looper in 10 ms steps until the task is done,
        // because the value is produced on that looper while the other thread waits.
        new Thread(zoom).start();
        while (!zoom.isDone()) {
            idle(10);
        }
        assertEquals(130, (int) zoom.get());

        // A fresh launch starts at the stored zoom, so 130 carries over to a new activity
        // instance.
        WebView next = launch().findViewById(R.id.webView);
        assertEquals(130, next.getSettings().getTextZoom());
    }

    private static void swipeDown(View view) {
        // All events share one timestamp. The gesture starts at y 20 and moves down in 40-pixel
        // steps to 800, a pull of 780 pixels.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 800; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 800, 0));
        // Runs whatever the gesture posted to the main looper before the refresh state is read.
        idle(0);
    }

    @Test
    public void pullToRefreshReloadsUnlessThePageTurnsItOff() throws Exception {
        MainActivity activity = launch();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        WebView webView = activity.findViewById(R.id.webView);
        ShadowRecordingWebView shadow = web(activity);

        swipeDown(refresh);
        assertTrue(refresh.isRefreshing());
        // The spinner's animation ends in a drawn frame, which Robolectric does not draw; its end calls the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // One reload per refresh. Finishing the page afterwards stops the spinner and injects the
        // app version globals as strings.
        assertEquals(1, shadow.getReloadInvocations());
        shadow.getWebViewClient().onPageFinished(webView, "https://syvetia.com/");
        assertFalse(refresh.isRefreshing());
        assertTrue(shadow.scripts.containsAll(Arrays.asList("window.androidVersion = \"0.6.2\"", "window.androidVersionCode = \"33\"")));

        // With page scroll reload turned off, the same swipe starts no refresh. Turning it back on
        // restores pull to refresh.
        bridge(activity).setPageScrollReload(false);
        swipeDown(refresh);
        assertFalse(refresh.isRefreshing());
        bridge(activity).setPageScrollReload(true);
        swipeDown(refresh);
        assertTrue(refresh.isRefreshing());
    }

    @Test
    public void shareLinkOpensAChooserOfThePlainTextLink() {
        MainActivity activity = launch();
        // shareLink wraps an ACTION_SEND text intent in a chooser, so the started activity is the
        // chooser and the real intent sits in its EXTRA_INTENT.
        bridge(activity).shareLink("https://syvetia.com/post/3");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://syvetia.com/post/3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileInputGetsOnePickedFileAllOfThemOrNull() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        // Multiple selection with no accept types. createIntent gives the ACTION_GET_CONTENT
        // picker that the test expects MainActivity to launch.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        Uri a = Uri.parse("content://picked/a"), b = Uri.parse("content://picked/b");
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri("files", a));
        several.getClipData().addItem(new ClipData.Item(b));
        // Each case holds a result code, result data and the expected Uri array. A single data Uri
        // gives one entry, ClipData with two items gives both in order, and a cancel gives null.
        Object[][] cases = {{Activity.RESULT_OK, new Intent().setData(a), new Uri[]{a}},
                {Activity.RESULT_OK, several, new Uri[]{a, b}}, {Activity.RESULT_CANCELED, null, null}};

        for (Object[] c : cases) {
            List<Uri[]> received = new ArrayList<>();
            // Returning true means the activity takes over the page's callback. The later size
            // check requires that the callback is called exactly once in every case, including a
            // cancel.
            assertTrue(web(activity).getWebChromeClient().onShowFileChooser(webView, received::add, params));
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            // receiveResult sends the result back through onActivityResult under the request code
            // the picker was started with.
            shadowOf(activity).receiveResult(picker, (int) c[0], (Intent) c[1]);
            assertEquals(1, received.size());
            assertArrayEquals((Uri[]) c[2], received.get(0));
        }
    }

    private static ShadowDownloadManager.ShadowRequest lastDownload(Context context) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // getRequestCount() - 1 picks the most recently enqueued request. Callers call this only
        // after a download has been started.
        return shadowOf(manager.getRequest(manager.getRequestCount() - 1));
    }

    @Test
    public void downloadsGoToDownloadManagerUnderTheirNames() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowRecordingWebView shadow = web(activity);

        // With an empty content disposition, the title comes from the last path segment without
        // the query, giving "report". The pdf MIME type supplies the .pdf extension of the
        // destination.
        shadow.getDownloadListener().onDownloadStart("https://syvetia.com/files/report?id=4", "ua", "", "application/pdf", 10);
        assertEquals("report", lastDownload(activity).getTitle().toString());
        assertTrue(lastDownload(activity).getDestination().toString().endsWith("/report.pdf"));
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());

        // Each row holds the pressed URL, the expected menu title and the expected end of the
        // destination. An image URL without an extension is saved as /cat.webp, and a video link
        // keeps its .webm.
        String[][] pressed = {{"https://syvetia.com/img/cat", "Download Image", "/cat.webp"},
                {"https://syvetia.com/media/clip.webm", "Download Video", ".webm"}};
        int[] types = {WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_ANCHOR_TYPE};
        for (int i = 0; i < pressed.length; i++) {
            // The hit test result decides which menu MainActivity builds. Only its first item is
            // checked.
            shadow.setHitTestResult(ShadowWebView.createHitTestResult(types[i], pressed[i][0]));
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            activity.onCreateContextMenu(menu, webView, null);
            MenuItem item = menu.getItem(0);
            assertEquals(pressed[i][1], item.getTitle().toString());
            // Selecting the item returns true and enqueues a new download, which is then read back
            // as the last request.
            assertTrue(activity.onContextItemSelected(item));
            assertTrue(lastDownload(activity).getDestination().toString().endsWith(pressed[i][2]));
        }

        // An ftp URL is refused with a toast instead of a download request.
        shadow.getDownloadListener().onDownloadStart("ftp://syvetia.com/file", "ua", "", "text/plain", 1);
        assertEquals("Cannot download file", ShadowToast.getTextOfLatestToast());
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            // Only the URL varies. The other answers describe a plain main-frame GET made with a
            // user gesture.
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void syvetiaLinksStayInsideOthersOpenOutside() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowRecordingWebView shadow = web(activity);
        // Clears the activities started during launch, so the asserts below see only what link
        // handling starts.
        shadowOf(app).clearNextStartedActivities();

        // A syvetia.com link is loaded in the same WebView and reported as handled, with no other
        // app started.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://syvetia.com/post/1")));
        assertEquals("https://syvetia.com/post/1", shadow.getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Three kinds of outside link: a foreign host, a syvetia.com link flagged with
        // external_syvetia, and a foreign host that only mentions syvetia.com in its query. Each
        // opens in another app through ACTION_VIEW with the URL unchanged.
        for (String outside : new String[]{"https://example.org/page", "https://syvetia.com/terms?external_syvetia=1", "https://example.org/share?u=syvetia.com"}) {
            shadow.getWebViewClient().shouldOverrideUrlLoading(webView, request(outside));
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        // The outside links leave the WebView on the last inside page.
        assertEquals("https://syvetia.com/post/1", shadow.getLastLoadedUrl());

        // A link that no installed app opens is dropped and the app stays up.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity throw when no app resolves the intent. The
        // call still reports the link as handled and starts nothing, so the activity copes with
        // that failure itself.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, request("unknownscheme:thing")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backGoesBackThenLeavesOnASecondQuickPress() {
        MainActivity activity = launch();
        ShadowRecordingWebView shadow = web(activity);
        shadow.setCanGoBack(true);

        // Two presses 800 ms apart both go back in the WebView, so that gap does not count as
        // quick. A third press right after the second finishes the activity instead of going back.
        activity.onBackPressed();
        idle(800);
        activity.onBackPressed();
        assertEquals(2, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(2, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());

        MainActivity noHistory = launch();
        // With no history, the first Back finishes the activity at once.
        noHistory.onBackPressed();
        assertTrue(noHistory.isFinishing());
    }

    @Test
    public void withoutNetworkTheWebViewWaitsForOne() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No default network and no active network info make the activity start in its offline
        // state.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = launchController();
        MainActivity activity = controller.get();
        View webView = activity.findViewById(R.id.webView);
        View noNetwork = activity.findViewById(R.id.noNetworkWidget);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, noNetwork.getVisibility());

        // Reports a network coming up on every callback the activity registered. The reaction runs
        // on the main looper, which is why idle(0) follows.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        idle(0);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, noNetwork.getVisibility());
        // Exactly one reload brings the page back once the network returns.
        assertEquals(1, web(activity).getReloadInvocations());

        // Destroying the activity must unregister its network callback.
        controller.destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
