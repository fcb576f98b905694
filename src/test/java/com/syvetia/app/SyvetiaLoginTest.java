package com.syvetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.syvetia.stubs.GoogleCredentialProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingWebView.class)
public class SyvetiaLoginTest {

    @After
    public void forgetAccount() {
        GoogleCredentialProvider.setAccount(null, null);
    }

    /** The page's googleLogin() starts SyvetiaLogin; runs it as a device without a system credential service would. */
    private SyvetiaLogin runLoginFrom(MainActivity main) {
        ((MainActivity.SyvetiaJavaScriptInterface) shadowOf((WebView) main.findViewById(R.id.webView))
                .getJavascriptInterface("SyvetiaAndroid")).googleLogin();
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(SyvetiaLogin.class.getName(), started.getComponent().getClassName());
        ActivityController<SyvetiaLogin> login = Robolectric.buildActivity(SyvetiaLogin.class, started);
        ShadowContextImpl base = Shadow.extract(login.get().getBaseContext());
        base.removeSystemService(Context.CREDENTIAL_SERVICE);
        login.setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return login.get();
    }

    @Test
    public void googleLoginHandsTokenToThePage() {
        GoogleCredentialProvider.setAccount("user@example.com", "id-token-42");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(app).clearNextStartedActivities();

        SyvetiaLogin login = runLoginFrom(main.get());
        assertTrue(login.isFinishing());
        Intent handOver = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), handOver.getComponent().getClassName());
        main.newIntent(handOver);

        WebView webView = main.get().findViewById(R.id.webView);
        ShadowRecordingWebView shadow = Shadow.extract(webView);
        shadow.getWebViewClient().onPageFinished(webView, "https://syvetia.com/");
        String script = String.join("\n", shadow.scripts);
        assertTrue(script, script.contains("window.googleToken = \"id-token-42\""));
        assertTrue(script.contains("window.performLogin({credential: window.googleToken})"));
    }

    @Test
    public void noAccountSaysSoAndSendsNoToken() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        shadowOf(app).clearNextStartedActivities();

        SyvetiaLogin login = runLoginFrom(main);
        assertTrue(login.isFinishing());
        assertEquals(app.getString(R.string.google_login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
