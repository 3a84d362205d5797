/*
 * A JUnit rule that stands in for the host app, its device and its ad server. Before each test it
 * clears four SDK singletons by reflection and starts a MockWebServer. It then points
 * DownloadConfig's three URLs at that server and marks the device online; afterwards it shuts the
 * server down. Static helpers fake the manifest API key, installed launcher apps and network
 * state. await pumps the main looper while polling, so callbacks posted by HttpClient still run.
 */
package com.baidu.ops.appunion.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.baidu.ops.appunion.sdk.download.DownloadConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * A rule for what a host app and its ad server give the SDK in a test. The server answers "ok" to pages, bills and
 * reports, APK_BYTES to /apk and 404 to /missing; DownloadConfig points at it. The SDK's singletons,
 * which outlive a test, are cleared, and the device is online on wifi.
 */
public class TestHost extends ExternalResource {
    /**
     * Body served for any path starting with /apk.
     */
    public static final byte[] APK_BYTES = "PK fake apk bytes".getBytes();
    /**
     * Filled on the server's dispatcher thread and read on the test thread, hence a copy-on-write
     * list that can be iterated while requests arrive.
     */
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();

    @Override
    protected void before() throws Exception {
        // Each class needs a static field named exactly "instance", or getDeclaredField throws and
        // every test fails. Without this reset, a singleton built in one test would keep that
        // test's context and state into the next.
        for (String name : new String[] {"stats.ParamManager", "AppUnionSDK", "download.DownloadManager", "util.ToastManager"}) {
            Field field = Class.forName("com.baidu.ops.appunion.sdk." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // Paths match by prefix: "/missing.apk" gets 404, "/apk?x=1" gets APK_BYTES, and
                // everything else, pages and reports included, gets "ok".
                if (request.getPath().startsWith("/missing")) {
                    return new MockResponse().setResponseCode(404);
                }
                if (request.getPath().startsWith("/apk")) {
                    return new MockResponse().setBody(new Buffer().write(APK_BYTES));
                }
                return new MockResponse().setBody("ok");
            }
        });
        server.start();
        // Set after start, because server.url needs the port chosen when the server starts.
        DownloadConfig.url = url("/list.html");
        DownloadConfig.WEB_DIALOG_URL = url("/dialog.html");
        DownloadConfig.REPORT_URL = url("/report");
        // Online by default; a test calls setOnline(false) before starting an activity to reach
        // the offline path.
        setOnline(true);
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    @Override
    protected void after() {
        try {
            // A shutdown failure becomes an AssertionError, so the test fails instead of passing
            // silently.
            server.shutdown();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The first request whose path holds the text, waiting for it while the main looper runs. */
    public RecordedRequest await(String pathPart) throws InterruptedException {
        // A one-element array lets the lambda hand the match back, since a lambda cannot assign a
        // local variable.
        RecordedRequest[] found = new RecordedRequest[1];
        waitFor("a request to " + pathPart, () -> {
            for (RecordedRequest request : requests) {
                // A substring test, so "/report" also matches "/report?params=…". The earliest
                // recorded match wins, even one recorded before the call.
                if (request.getPath().contains(pathPart)) {
                    found[0] = request;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The report's params, decoded as the server reads them: Base64, then URL encoding. */
    public static String decodedParams(RecordedRequest request) throws Exception {
        String params = request.getRequestUrl().queryParameter("params");
        // Reverses the SDK's encoding: the params value is Base64-decoded to bytes, read with the
        // platform charset, then URL-decoded as UTF-8; callers then look for text such as
        // "action=back_list".
        return URLDecoder.decode(new String(Base64.decode(params, Base64.DEFAULT)), "UTF-8");
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows 10 s, idles the main looper before every check so main-thread posts run, and
        // polls every 20 ms; fail throws, so the loop never runs past the deadline.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void setOnline(boolean online) {
        // A null active network makes AppUtil.isNetworkAvailable report offline.
        setNetwork(online ? network(ConnectivityManager.TYPE_WIFI, 0, "WIFI") : null);
    }

    /** A connected network as the system reports it, type name included. */
    public static NetworkInfo network(int type, int subtype, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so mTypeName is set by reflection; network(TYPE_WIFI, 0,
        // "WIFI") then reports "WIFI" from getTypeName.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    public static void setApiKey(String apiKey) {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.baidu.ops.appunion.sdk.API_KEY", apiKey);
        // Writes the same meta-data key that AppUnionSDK.getApiKey reads; the whole bundle is
        // replaced, so earlier meta-data entries are dropped.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** Installs a package with a launcher activity, PACKAGE.Main. */
    public static void installLauncherApp(String packageName) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // The MAIN/LAUNCHER filter lets getLaunchIntentForPackage resolve PACKAGE.Main; without it
        // AppUtil.openApp gets null and starts nothing.
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    public static void setNetwork(NetworkInfo info) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Clearing first removes Robolectric's default networks, so the given info is the only one
        // seen.
        connectivity.clearAllNetworks();
        connectivity.setActiveNetworkInfo(info);
    }
}
