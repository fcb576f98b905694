package com.syvetia.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's WebView keeps only the last script; the tests read every one, in order. */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    /**
     * Holds scripts in call order and is never cleared, so it spans the whole life of the view.
     */
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // The parent shadow still records the last script for Robolectric's own getters.
        super.evaluateJavascript(script, callback);
    }
}
