/*
 * Tests BaiduBanner, a view whose switcher holds a BaiduBannerView at index 0, and that view wraps
 * a WebView. The banner stays GONE until the page calls showBanner and goes back to GONE on
 * goBack. While the banner is visible, it reloads its page every interval and on a
 * configuration-change broadcast. It registers a PackageChangeReceiver only while it is attached
 * to a window. Effects are read after idling the main looper, which runs the work queued by these
 * calls.
 */
package com.baidu.ops.appunion.sdk.banner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.baidu.ops.appunion.sdk.TestHost;
import com.baidu.ops.appunion.sdk.download.DownloadConfig;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BaiduBannerTest {
    @Rule
    public final TestHost host = new TestHost();
    private Activity activity;
    private BaiduBanner banner;
    private BaiduBannerView bannerView;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        banner = new BaiduBanner(activity);
        // The tests drive the inner banner view directly, in the way its page would call it.
        bannerView = (BaiduBannerView) banner.switcher.getChildAt(0);
    }

    @Test
    public void hiddenUntilThePageShowsItAndHiddenAgainByGoBack() {
        // The page at DownloadConfig.url is loaded as soon as the banner is constructed, before it
        // is attached anywhere.
        assertEquals(DownloadConfig.url, shadowOf(bannerView.webView).getLastLoadedUrl());
        assertEquals(View.GONE, banner.getVisibility());
        bannerView.showBanner();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        bannerView.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void whileVisibleItReloadsEveryIntervalAndOnAConfigurationChange() {
        ShadowWebView page = shadowOf(bannerView.webView);
        // Interval in milliseconds; the idleFor of 1000 ms further down depends on this value.
        banner.setBannerInterval(1000);
        activity.setContentView(banner);
        shadowOf(Looper.getMainLooper()).idle();
        // Being attached and laid out is not enough to trigger a reload; the count stays at 0
        // until the window reports it is visible.
        assertEquals(0, page.getReloadInvocations());
        // What the window manager does when it shows the window; Robolectric leaves it out.
        banner.getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The window becoming visible gives the first reload, so the count goes 0 → 1.
        assertEquals(1, page.getReloadInvocations());

        // One interval of 1000 ms later, the timer fires once more, so the count goes 1 → 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, page.getReloadInvocations());

        // A configuration change while visible adds one more reload, so the count goes 2 → 3.
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, page.getReloadInvocations());
    }

    @Test
    public void listensForPackagesOnlyWhileInAWindow() {
        // The counts go 0 before attach, 1 once the banner is the content view, and 0 again after
        // another view replaces it and detaches the banner.
        assertEquals(0, packageReceivers());
        activity.setContentView(banner);
        assertEquals(1, packageReceivers());
        activity.setContentView(new View(activity));
        assertEquals(0, packageReceivers());
    }

    /**
     * Only PackageChangeReceiver instances are counted, so other receivers the application
     * registers do not change the result.
     */
    private int packageReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof PackageChangeReceiver) {
                count++;
            }
        }
        return count;
    }
}
