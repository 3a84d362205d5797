/*
 * Robolectric tests of the bridge methods that AppListActivity, BaiduBannerView and WebDialog
 * expose. Page parameters must carry the API key, a secret derived from it and installed launcher
 * packages, and the banner type must set bannerpic. The dialog must keep app keys only for
 * installed packages and launch only installed apps. TestHost gives each test a mock server and
 * fresh SDK singletons.
 */
package com.baidu.ops.appunion.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.baidu.ops.appunion.sdk.activity.AppListActivity;
import com.baidu.ops.appunion.sdk.banner.BaiduBanner;
import com.baidu.ops.appunion.sdk.banner.BaiduBannerView;
import com.baidu.ops.appunion.sdk.banner.BannerType;
import com.baidu.ops.appunion.sdk.dialog.WebDialog;
import com.baidu.ops.appunion.sdk.util.Md5Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calls that the list page, the web dialog and the banner make through the bridge bd_ops_bt. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() throws Exception {
        // Every test starts with "key-123" in the manifest meta-data and com.example.game
        // installed with a launcher activity.
        TestHost.setApiKey("key-123");
        TestHost.installLauncherApp("com.example.game");
    }

    @Test
    public void getParamsCarriesTheApiKeyItsSecretAndTheLauncherPackages() throws Exception {
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        JSONObject params = new JSONObject(activity.getParams());
        assertEquals("key-123", params.getString("api_key"));
        // The expected secret is the MD5 of a fixed prefix followed by the API key, so this prefix
        // must match the one the SDK uses.
        assertEquals(Md5Util.md5("SECRET_SALT_PLACEHOLDER" + "key-123"), params.getString("secret"));
        // Checked with contains, since package_name may list other installed packages as well.
        assertTrue(params.getString("package_name").contains("com.example.game"));
    }

    @Test
    public void bannerPicFollowsTheBannerType() throws Exception {
        BaiduBanner banner = new BaiduBanner(Robolectric.setupActivity(Activity.class));
        // The banner view is the switcher's first child; bannerpic reads "0" before any type is
        // set and "1" after IMAGE_TEXT.
        BaiduBannerView bannerView = (BaiduBannerView) banner.switcher.getChildAt(0);
        assertEquals("0", new JSONObject(bannerView.getParams()).getString("bannerpic"));
        banner.setBannerType(BannerType.IMAGE_TEXT);
        assertEquals("1", new JSONObject(bannerView.getParams()).getString("bannerpic"));
    }

    @Test
    public void getInstalledKeyKeepsInstalledPackagesAndOpenAppStartsOnlyThem() {
        WebDialog dialog = new WebDialog(Robolectric.setupActivity(Activity.class));
        // Only com.example.game is installed, so only its key k1 survives, returned as a JSON
        // array string.
        assertEquals("[\"k1\"]", dialog.getInstalledKey(
                "[{\"app_package\":\"com.example.game\",\"app_key\":\"k1\"},{\"app_package\":\"com.other.app\",\"app_key\":\"k2\"}]"));

        Application app = RuntimeEnvironment.getApplication();
        dialog.openApp("{\"app_package\":\"com.other.app\"}");
        // com.other.app is not installed, so nothing starts. The installed app then starts at its
        // launcher activity PACKAGE.Main with NEW_TASK set.
        assertNull(shadowOf(app).getNextStartedActivity());
        dialog.openApp("{\"app_package\":\"com.example.game\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.game.Main", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
