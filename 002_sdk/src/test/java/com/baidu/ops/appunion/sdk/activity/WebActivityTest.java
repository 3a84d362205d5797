/*
 * Robolectric tests of WebActivity, which is started with an Intent whose "url" extra points at
 * the test host. setUp builds that Intent once, and each test launches the activity from it. The
 * tests check four things: the page loads, the back button finishes the activity, being offline or
 * a load error swaps the WebView for an error view, and tapping that view tries again. The online
 * flag belongs to TestHost and is set statically, so a test must set it before the activity is
 * built for creation to see it.
 */
package com.baidu.ops.appunion.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.baidu.ops.appunion.sdk.TestHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Rule
    public final TestHost host = new TestHost();
    private Intent intent;

    @Before
    public void setUp() throws Exception {
        // "url" is the extra WebActivity loads; the tests compare the WebView's last loaded URL
        // against this same host.url value.
        intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", host.url("/detail?app=1"));
    }

    @Test
    public void loadsTheIntentsUrlAndTheBackButtonClosesIt() {
        // setup() runs the activity through create, start and resume, so by the time it returns
        // the first load has already been asked for.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(host.url("/detail?app=1"), shadowOf(activity.webView).getLastLoadedUrl());
        // While the page is shown, the WebView is a direct child of rootLayout; the other tests
        // take a null parent as the sign that the error view has replaced it.
        assertSame(activity.rootLayout, activity.webView.getParent());

        // Clicking the view with id 110 must finish the activity.
        activity.findViewById(110).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsTheErrorViewWhoseTapRetries() {
        // Offline is set before the activity is built because the check happens during setup;
        // setting it afterwards would leave the page loaded.
        TestHost.setOnline(false);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The error view sits at index 1 of rootLayout, and the WebView is taken out rather than
        // just hidden.
        View errorView = activity.rootLayout.getChildAt(1);
        assertNull(activity.webView.getParent());

        // The flag goes back online before the tap, so the retry passes the same check and loads
        // the intent's URL again.
        TestHost.setOnline(true);
        errorView.performClick();
        assertNull(errorView.getParent());
        assertEquals(host.url("/detail?app=1"), shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void aLoadErrorShowsTheErrorViewWhoseTapLoadsAgain() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // Robolectric's WebView loads nothing, so the test calls the client's onReceivedError
        // itself; -2 is WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, -2, "host lookup", host.url("/detail?app=1"));
        assertNull(activity.webView.getParent());
        View errorView = activity.rootLayout.getChildAt(1);

        // A tap puts the WebView back under rootLayout and removes the error view, so exactly one
        // of the two is attached at a time.
        errorView.performClick();
        assertSame(activity.rootLayout, activity.webView.getParent());
        assertNull(errorView.getParent());
    }
}
