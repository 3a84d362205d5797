/*
 * Drives a download from end to end. AppListActivity.startDownload takes JSON and queues an
 * AppUnionService intent. Robolectric does not run that service on its own, so the test builds it
 * from the queued intent. The service sends the bill, fetches the APK from the test host, stores
 * its state through DownloadController, reports the result and opens the installer. A later
 * PACKAGE_ADDED broadcast tells the list page, launches the app, bills again and deletes the APK.
 * The other tests cover the failure and offline paths.
 */
package com.baidu.ops.appunion.sdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.ops.appunion.sdk.TestHost;
import com.baidu.ops.appunion.sdk.activity.AppListActivity;
import com.baidu.ops.appunion.sdk.download.Download;
import com.baidu.ops.appunion.sdk.download.DownloadController;
import com.baidu.ops.appunion.sdk.download.DownloadState;
import com.baidu.ops.appunion.sdk.util.Md5Util;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A download started from the list page, run by AppUnionService as a host app creates it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPipelineTest {
    @Rule
    public final TestHost host = new TestHost();
    private Application app;
    private AppListActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The list activity is set up here so that its page WebView exists as child 0 of the
        // content view for the install test.
        activity = Robolectric.setupActivity(AppListActivity.class);
    }

    /**
     * Every field the service needs is set; download_url is the given path on the test host, so
     * "/missing?id=1" makes the fetch fail.
     */
    private Download startDownload(String apkPath) throws Exception {
        JSONObject json = new JSONObject().put("app_key", "k1").put("app_name", "Game").put("app_package", "com.example.game")
                .put("version_code", 3).put("pos", 2).put("download_url", host.url(apkPath)).put("bill_url", host.url("/bill?id=1"));
        activity.startDownload(json.toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppUnionService.class.getName(), started.getComponent().getClassName());
        // create() and then startCommand deliver the queued intent with start id 1; the Download
        // returned is the one serialized into that intent's "download" extra.
        Robolectric.buildService(AppUnionService.class, started).create().startCommand(0, 1);
        return (Download) started.getSerializableExtra("download");
    }

    /**
     * Reads the status of the first row found for com.example.game; the column holds a
     * DownloadState ordinal.
     */
    private int storedState() {
        Cursor cursor = new DownloadController(app).queryByPackage("com.example.game");
        assertTrue(cursor.moveToFirst());
        return cursor.getInt(cursor.getColumnIndex("status"));
    }

    @Test
    public void aDownloadIsBilledFetchedRecordedReportedAndInstalled() throws Exception {
        Download download = startDownload("/apk?id=1");

        RecordedRequest bill = host.await("/bill?id=1");
        assertEquals("k1", bill.getRequestUrl().queryParameter("app_key"));
        // secret is the md5 of a fixed prefix followed by the app key, here "k1".
        assertEquals(Md5Util.md5("SECRET_SALT_PLACEHOLDER" + "k1"), bill.getRequestUrl().queryParameter("secret"));
        assertTrue(TestHost.decodedParams(bill).contains("action=download_list"));

        RecordedRequest report = host.await("/report");
        assertTrue(TestHost.decodedParams(report).contains("action=download_sucess"));
        // package_name is the package joined directly to the app key.
        assertEquals("com.example.gamek1", report.getRequestUrl().queryParameter("package_name"));

        // The file name is app_name followed by version_code and ".apk": "Game" with 3 gives
        // "Game3.apk".
        File file = new File(download.mSavedPath, "Game3.apk");
        assertArrayEquals(TestHost.APK_BYTES, Files.readAllBytes(file.toPath()));
        assertEquals(DownloadState.FINISH.ordinal(), storedState());
        // The installer is an ACTION_VIEW intent on the saved file's URI with the APK MIME type.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void aFailedDownloadShowsTheToastReportsAndIsStoredFailed() throws Exception {
        // The test host answers "/missing" with an error, so the download fails; it is reported, a
        // toast is shown and the row is stored as FAILED.
        startDownload("/missing?id=1");
        assertTrue(TestHost.decodedParams(host.await("/report")).contains("action=download_fail"));
        assertEquals("网络异常，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadState.FAILED.ordinal(), storedState());
    }

    @Test
    public void offlineShowsTheToastAndStartsNoDownload() {
        TestHost.setOnline(false);
        // Minimal JSON is enough, because the network check comes before any service is queued.
        activity.startDownload("{\"app_key\":\"k1\",\"app_package\":\"com.example.game\"}");
        assertEquals("网络异常，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anInstalledPackageIsToldToThePageOpenedBilledAndItsApkDeleted() throws Exception {
        Download download = startDownload("/apk?id=1");
        host.await("/report");
        File file = new File(download.mSavedPath, download.mFileName);
        assertTrue(file.exists());
        // Cleared so that the installer intent from the download is not taken for the app launch
        // checked further down.
        shadowOf(app).clearNextStartedActivities();

        // The package is made launchable before the broadcast, which carries a "package:" URI
        // naming it.
        TestHost.installLauncherApp("com.example.game");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // Idling the main looper delivers the broadcast and runs its handling.
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The page gets a downCheck call with download_result 1 and the app_key.
        assertEquals("javascript:downCheck('{\"download_result\":1,\"app_key\":\"k1\"}')", shadowOf(page).getLastLoadedUrl());
        assertEquals("com.example.game.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        host.await("down_complete=2");
        // The deletion happens off the test thread, so the test polls for it.
        TestHost.waitFor("the APK to be deleted", () -> !file.exists());
    }
}
