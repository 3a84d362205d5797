/*
 * Robolectric tests of AppListActivity's screen. Online, it should load DownloadConfig.url in its
 * WebView, with itself bound as bd_ops_bt and an AppListWebViewClient installed. A redirect must
 * leave no loading dialog showing. Offline, it should show a tappable error view that reloads only
 * once the network is back. A back press should finish the activity and send a back_list report to
 * the mock server.
 */
package com.baidu.ops.appunion.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.ops.appunion.sdk.TestHost;
import com.baidu.ops.appunion.sdk.download.DownloadConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void onlineLoadsTheListPageWithTheBridge() {
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        // Here DownloadConfig.url is the mock server's /list.html, set by TestHost.
        assertEquals(DownloadConfig.url, shadowOf(activity.webView).getLastLoadedUrl());
        assertSame(activity, shadowOf(activity.webView).getJavascriptInterface("bd_ops_bt"));
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof AppListWebViewClient);
    }

    @Test
    public void aRedirectLeavesNoLoadingDialogShownOnceThePageFinishes() {
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Two page starts, the second for the redirected URL, followed by a single finish; every
        // dialog shown along the way must be dismissed by then.
        client.onPageStarted(activity.webView, DownloadConfig.url, null);
        client.onPageStarted(activity.webView, DownloadConfig.url + "?redirected", null);
        client.onPageFinished(activity.webView, DownloadConfig.url + "?redirected");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void offlineShowsTheErrorViewAndATapLoadsThePageOnceOnline() {
        TestHost.setOnline(false);
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Offline, the error view sits as the content's first child in place of the WebView, and
        // its second child holds the message.
        ViewGroup errorView = (ViewGroup) content.getChildAt(0);
        assertEquals("网络异常，点击屏幕刷新", ((TextView) errorView.getChildAt(1)).getText().toString());

        // Still offline, so the tap must leave the error view in place.
        errorView.performClick();
        assertSame(errorView, content.getChildAt(0));

        TestHost.setOnline(true);
        // Once online, the same tap puts the WebView back and loads the list page.
        errorView.performClick();
        assertSame(activity.webView, content.getChildAt(0));
        assertEquals(DownloadConfig.url, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void backPressReportsAndFinishes() throws Exception {
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Waits up to 10 s for the report request, then decodes its params and checks the action.
        assertTrue(TestHost.decodedParams(host.await("/report")).contains("action=back_list"));
    }
}
