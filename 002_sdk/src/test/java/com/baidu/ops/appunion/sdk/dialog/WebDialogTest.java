/*
 * Tests WebDialog shown over a plain activity. On show, its WebView loads
 * DownloadConfig.WEB_DIALOG_URL. Its client keeps a test-host link inside the same WebView and
 * sends any other link to WebActivity through the "url" extra. openUrl takes a JSON string: it
 * opens download_url in WebActivity and sends a bill request that carries the app_key.
 */
package com.baidu.ops.appunion.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebViewClient;

import com.baidu.ops.appunion.sdk.TestHost;
import com.baidu.ops.appunion.sdk.activity.WebActivity;
import com.baidu.ops.appunion.sdk.download.DownloadConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {
    @Rule
    public final TestHost host = new TestHost();
    private Application app;
    private WebDialog dialog;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dialog = new WebDialog(Robolectric.setupActivity(Activity.class));
        // show() runs in setUp so that every test finds the dialog's WebView already built and
        // loading.
        dialog.show();
    }

    @Test
    public void showsItsPageAndKeepsItsOwnLinks() {
        assertEquals(DownloadConfig.WEB_DIALOG_URL, shadowOf(dialog.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(dialog.webView).getWebViewClient();

        // true means the client handled the link itself; for a host link it loads the link into
        // the same WebView and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(dialog.webView, host.url("/dialog.html?page=2")));
        assertEquals(host.url("/dialog.html?page=2"), shadowOf(dialog.webView).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());

        // An outside link is also handled (true), but it goes to WebActivity in the "url" extra
        // instead of this WebView.
        assertTrue(client.shouldOverrideUrlLoading(dialog.webView, "https://example.com/app"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/app", started.getStringExtra("url"));
    }

    @Test
    public void openUrlOpensTheDetailPageAndSendsItsBill() throws Exception {
        // JSON fields read by openUrl: app_key, app_name, download_url (opened in WebActivity) and
        // bill_url (requested in the background).
        dialog.openUrl("{\"app_key\":\"k1\",\"app_name\":\"Game\",\"download_url\":\"" + host.url("/detail?app=1")
                + "\",\"bill_url\":\"" + host.url("/bill?id=1") + "\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(host.url("/detail?app=1"), started.getStringExtra("url"));
        // The bill is matched by its "&down_complete=3" query part; the install path in
        // DownloadPipelineTest sends down_complete=2 instead.
        assertEquals("k1", host.await("&down_complete=3").getRequestUrl().queryParameter("app_key"));
    }
}
