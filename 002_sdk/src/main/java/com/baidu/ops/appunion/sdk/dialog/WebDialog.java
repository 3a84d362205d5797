/*
 * Shows a full-screen translucent dialog whose WebView loads the configured listing page and
 * exposes this object to its scripts as bd_ops_bt. Script calls pass JSON describing an app. The
 * dialog then signs the bill URL with an MD5 secret, the device cuid and encoded params, sends
 * tracking requests, and either opens pages in WebActivity or queues APK downloads through
 * DownloadManager. onCreate builds the layout and the DownloadController. onStart and onStop
 * register and unregister PackageReceiver, which reads downloadDatabase and webView, so install
 * results reach the page only between those two calls.
 */
package com.baidu.ops.appunion.sdk.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.baidu.ops.appunion.sdk.AppUnionSDK;
import com.baidu.ops.appunion.sdk.http.HttpClient;
import com.baidu.ops.appunion.sdk.activity.WebActivity;
import com.baidu.ops.appunion.sdk.stats.ParamManager;
import com.baidu.ops.appunion.sdk.util.Md5Util;
import com.baidu.ops.appunion.sdk.util.ToastUtil;
import com.baidu.ops.appunion.sdk.download.AppUtil;
import com.baidu.ops.appunion.sdk.download.Download;
import com.baidu.ops.appunion.sdk.download.DownloadConfig;
import com.baidu.ops.appunion.sdk.download.DownloadController;
import com.baidu.ops.appunion.sdk.download.DownloadManager;
import com.baidu.ops.appunion.sdk.download.DownloadState;
import com.baidu.ops.appunion.sdk.model.AppInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDialog extends Dialog
{

    /**
     * Built in the constructor with a fully transparent background so the translucent theme shows
     * through. PackageReceiver also uses it to call the page's downCheck function.
     */
    WebView webView;

    /**
     * Constructor context, used for the package manager, receiver registration, SDK singletons and
     * starting activities. The views in onCreate are built with getContext() instead.
     */
    Context context;

    private String url;

    private LinearLayout container;

    private ProgressDialog progressDialog;

    /**
     * Created in onCreate. PackageReceiver queries it by package name, and onCreate runs before
     * the onStart that registers the receiver, so it already exists when broadcasts arrive.
     */
    DownloadController downloadDatabase;

    /**
     * Starts the package's launch activity, then always sends the bill URL passed as refer with
     * down_complete=2. Any exception from the launch is printed and does not stop the report.
     */
    protected void launchApp(String refer, String packagename) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packagename);
            context.startActivity(intent);
        } catch (Exception e) {

            e.printStackTrace();
        }

        new HttpClient().get(refer+"&down_complete=2", null, new InstallCallback(this));
    }

    /**
     * Maps the cursor's current row to a Download, reading each column by name; the cursor must
     * already be positioned on a row. The stored current_bytes is overwritten by the real size of
     * the file on disk, or by 0 when the file is missing.
     */
    final Download cursorToDownload(Cursor cursor)
    {

        Download download = new Download();
        download.mId = cursor.getLong(cursor.getColumnIndex("_id"));
        download.mUrl = cursor.getString(cursor.getColumnIndex("uri"));
        download.mFileName = cursor.getString(cursor.getColumnIndex("_data"));
        download.mSavedPath = cursor.getString(cursor
                .getColumnIndex("saved_path_for_user"));
        download.mFileLength = cursor.getLong(cursor.getColumnIndex("total_bytes"));
        download.mCurrentLength = cursor.getLong(cursor
                .getColumnIndex("current_bytes"));
        // With saved path "/sdcard/d" and file name "a1.apk", the file checked is
        // "/sdcard/d/a1.apk".
        File file = new File(download.mSavedPath + File.separator + download.mFileName);
        if (file.exists())
        {
            download.mCurrentLength = file.length();
        }
        else
        {
            download.mCurrentLength = 0;
        }
        download.mState = DownloadState.getState(cursor.getInt(cursor
                .getColumnIndex("status")));
        download.mFailReason = cursor.getString(cursor.getColumnIndex("failreason"));
        download.mMimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
        download.mETag = cursor.getString(cursor.getColumnIndex("etag"));
        download.mSourceKey = cursor.getString(cursor
                .getColumnIndex("saved_source_key_user"));
        download.mNeedNotification = cursor.getInt(cursor
                .getColumnIndex("notificationneeded")) == 1;
        download.mNotificationShowed = cursor.getInt(cursor
                .getColumnIndex("notificationshowed")) == 1;
        return download;
    }

    

    /**
     * The translucent no-title theme makes the dialog a see-through full-screen window. The
     * WebView is created here but is configured and loaded only in onCreate.
     */
    public WebDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        webView = new WebView(context);
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        url = DownloadConfig.WEB_DIALOG_URL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("加载中...");
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        // Window features must be requested before content is added, so this step must stay ahead
        // of addContentView.
        setNoTitle();
        // Depends on container being created first, because initWebView adds the WebView to it.
        initWebView();
        getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        float[] dimensions = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? landscapePadding : portraitPadding;
        addContentView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Touches outside the content do not close the dialog. The page closes it through goBack.
        this.setCanceledOnTouchOutside(false);
        downloadDatabase = new DownloadController(context);
    }

    static final float[] landscapePadding = {20, 100};

    static final float[] portraitPadding = {40, 200};

    /**
     * Shared static layout params that make the WebView fill the container.
     */
    static final FrameLayout.LayoutParams matchParentParams = new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    /**
     * The "package" data scheme is required because package added and removed broadcasts carry
     * package: URIs, and a filter without a scheme would not match them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        context.registerReceiver(packageReceiver, intentFilter);
    }

    /**
     * Pairs with the registration in onStart. Once the dialog stops, PackageReceiver no longer
     * pushes results to the page.
     */
    @Override
    protected void onStop() {
        context.unregisterReceiver(packageReceiver);
        super.onStop();
    }

    /**
     * One receiver instance per dialog, so onStop unregisters the same object that onStart
     * registered.
     */
    private BroadcastReceiver packageReceiver = new PackageReceiver(this);

    private void setNoTitle()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    

    /**
     * Installs both clients, enables JavaScript and exposes this dialog as bd_ops_bt before
     * loadUrl. That order lets the first page's scripts already reach the bridge methods.
     */
    private void initWebView()
    {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new TitleChromeClient(this));
        webView.setWebViewClient(new DialogWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "bd_ops_bt");
        webView.loadUrl(url);
        webView.setLayoutParams(matchParentParams);
        container.addView(webView);
    }

    /**
     * Exposes another object to page scripts under the name bd_ops_lcupdate. A WebView only makes
     * such objects visible to scripts after the next page load.
     */
    public void addaddJavascriptInterface(Object obj) {
        webView.addJavascriptInterface(obj, "bd_ops_lcupdate");
    }
    
    /**
     * Copies the app fields from the JSON into an AppInfo, builds the signed bill URL and reports
     * it with down_complete=4. If the JSON is malformed, the exception is printed and the request
     * is still sent.
     */
    @JavascriptInterface
    public void logCpm(String value) {
        AppInfo appInfo = new AppInfo();
        int pos = 0;
        try
        {
            JSONObject jsonObject = new JSONObject(value);
            String appkey = jsonObject.optString("app_key");
            appInfo.setAppkey(appkey);
            appInfo.setDownload_url(jsonObject.optString("download_url"));
            appInfo.setApp_name(jsonObject.optString("app_name"));
            appInfo.setApp_package(jsonObject.optString("app_package"));
            appInfo.setApp_file_size(jsonObject.optLong("app_file_size"));
            appInfo.setVersion_code(jsonObject.optInt("version_code"));
            pos = jsonObject.optInt("pos");
            String billUrl = jsonObject.optString("bill_url");
            String secret = Md5Util.md5("SECRET_SALT_PLACEHOLDER" + appkey);
            String newbillUrl = billUrl + "&secret=" + secret + "&app_key=" + appkey + "&api_key="
                    + AppUnionSDK.getInstance(context).getApiKey() + "&log_id=" + ParamManager.sessionId
                    + "&cuid=" + ParamManager.getInstance(context).getCuid() + "&params="
                    + ParamManager.getInstance(context).encodeParams(2, "download_list", appInfo.getApp_name(), pos);
            appInfo.setBill_url(newbillUrl);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        new HttpClient().get(appInfo.getBill_url() + "&down_complete=4", null, new LogCpmCallback(this));
    }
    
    
    /**
     * Uses the same parsing and signing as logCpm. It then opens the app's download_url in
     * WebActivity and reports the bill URL with down_complete=3.
     */
    @JavascriptInterface
    public void openUrl(String value) {
        final AppInfo appInfo = new AppInfo();
        int pos = 0;
        try
        {
            JSONObject jsonObject = new JSONObject(value);
            String appkey = jsonObject.optString("app_key");
            appInfo.setAppkey(appkey);
            appInfo.setDownload_url(jsonObject.optString("download_url"));
            appInfo.setApp_name(jsonObject.optString("app_name"));
            appInfo.setApp_package(jsonObject.optString("app_package"));
            appInfo.setApp_file_size(jsonObject.optLong("app_file_size"));
            appInfo.setVersion_code(jsonObject.optInt("version_code"));
            pos = jsonObject.optInt("pos");
            String billUrl = jsonObject.optString("bill_url");
            String secret = Md5Util.md5("SECRET_SALT_PLACEHOLDER" + appkey);
            String newbillUrl = billUrl + "&secret=" + secret + "&app_key=" + appkey + "&api_key="
                    + AppUnionSDK.getInstance(context).getApiKey() + "&log_id=" + ParamManager.sessionId
                    + "&cuid=" + ParamManager.getInstance(context).getCuid() + "&params="
                    + ParamManager.getInstance(context).encodeParams(2, "download_list", appInfo.getApp_name(), pos);
            appInfo.setBill_url(newbillUrl);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Intent intent = new Intent(getContext(),WebActivity.class);
        intent.putExtra("url", appInfo.getDownload_url());
       getContext().startActivity(intent);
       
        // The report is sent after the activity start, even when the JSON failed to parse.
        new HttpClient().get(appInfo.getBill_url() + "&down_complete=3", null, new OpenUrlCallback(this));
    }
    

    /**
     * Lets the page close the dialog. Dismissing also runs onStop, which unregisters the package
     * receiver.
     */
    @JavascriptInterface
    public void goBack() {
        this.dismiss();
    }

    /**
     * Forwards page messages to logcat under the tag WebDialog.
     */
    @JavascriptInterface
    public void log(String value) {
        Log.d("WebDialog", value);
    }

    /**
     * Signs the bill URL, sends it at once, then queues the APK through startDownloadTask. If the
     * JSON fails to parse, no bill request goes out, but the download is still attempted with
     * whatever AppInfo holds.
     */
    @JavascriptInterface
    public void startDownload(String value) {
        AppInfo appInfo = new AppInfo();
        int pos = 0;
        try
        {
            JSONObject jsonObject = new JSONObject(value);
            String appkey = jsonObject.optString("app_key");
            appInfo.setAppkey(appkey);
            appInfo.setDownload_url(jsonObject.optString("download_url"));
            appInfo.setApp_name(jsonObject.optString("app_name"));
            appInfo.setApp_package(jsonObject.optString("app_package"));
            appInfo.setApp_file_size(jsonObject.optLong("app_file_size"));
            appInfo.setVersion_code(jsonObject.optInt("version_code"));
            pos = jsonObject.optInt("pos");
            String billUrl = jsonObject.optString("bill_url");
            String secret = Md5Util.md5("SECRET_SALT_PLACEHOLDER" + appkey);
            String newbillUrl = billUrl + "&secret=" + secret + "&app_key=" + appkey + "&api_key="
                    + AppUnionSDK.getInstance(context).getApiKey() + "&log_id=" + ParamManager.sessionId
                    + "&cuid=" + ParamManager.getInstance(context).getCuid() + "&params="
                    + ParamManager.getInstance(context).encodeParams(2, "download_list", appInfo.getApp_name(), pos);
            appInfo.setBill_url(newbillUrl);
            new HttpClient().get(newbillUrl, null, new StartDownloadCallback(this));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        startDownloadTask(appInfo, pos);
    }

    /**
     * Launches the installed app named by app_package. Any failure, including bad JSON, is only
     * printed.
     */
    @JavascriptInterface
    public void openApp(String value) {
        try
        {
            JSONObject jsonObject = new JSONObject(value);
            String packagename =  jsonObject.optString("app_package");
            AppUtil.openApp(context, packagename);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns device facts as a JSON string: a fixed os name, network type, OS release and model.
     * If filling fails partway, the fields added so far are returned.
     */
    @JavascriptInterface
    public String getFbParams() {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("os", "Android");
            jsonObject.put("network_type", ParamManager.getInstance(context).getNetworkType(context));
            jsonObject.put("os_version", Build.VERSION.RELEASE);
            jsonObject.put("mobile_model", Build.MODEL);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Takes a JSON array of objects with app_package and app_key, and returns a JSON array string
     * of the keys whose package is installed with a launcher activity. Example:
     * [{"app_package":"a.b","app_key":"k1"}] returns ["k1"] when a.b is launchable, otherwise [].
     */
    @JavascriptInterface
    public String getInstalledKey(String ids) {

        JSONArray jsonArray = new JSONArray();
        // Gathered once before the loop. Each entry is then checked by exact match against the
        // comma-split list.
        String packagenames = getInstalledPackageNames();
        try
        {
            JSONArray idarray = new JSONArray(ids);
            if (idarray != null && idarray.length() > 0)
            {
                for (int i = 0, count = idarray.length(); i < count; i++)
                {
                    JSONObject appjson = (JSONObject) idarray.opt(i);
                    String appPackage = appjson.optString("app_package");
                    String appkey = appjson.optString("app_key");
                    if (packagenames != null && Arrays.asList(TextUtils.split(packagenames, ",")).contains(appPackage))
                    {
                        jsonArray.put(appkey);
                    }
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Gives the page what it needs to request the listing: platform, a secret made from the API
     * key, the session log id, API version 2.0, the device cuid, launchable package names, and
     * params encoded for show_list at position -1.
     */
    @JavascriptInterface
    public String getParams() {
        String secret = Md5Util.md5("SECRET_SALT_PLACEHOLDER" + AppUnionSDK.getInstance(context).getApiKey());
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("platform", "android");
            jsonObject.put("secret", secret);
            jsonObject.put("log_id", ParamManager.sessionId);
            jsonObject.put("api_version", "2.0");
            jsonObject.put("api_key", AppUnionSDK.getInstance(context).getApiKey());
            jsonObject.put("cuid", ParamManager.getInstance(context).getCuid());
            jsonObject.put("package_name", getInstalledPackageNames());
            jsonObject.put("params",
                    ParamManager.getInstance(context).encodeParams(1, "show_list", "", -1));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Synchronized because page script calls arrive on a WebView background thread. With no
     * network it only shows a toast and queues nothing.
     */
    private synchronized void startDownloadTask(final AppInfo appInfo, int pos) {
        if (!AppUtil.isNetworkAvailable(context)) {
            ToastUtil.showToast(context, "网络异常，请检查网络后重试");
            return;
        }
        String url = appInfo.getDownload_url();
        String secret = Md5Util.md5("SECRET_SALT_PLACEHOLDER" + appInfo.getAppkey());
        // Appends the same signing fields as the bill URL, plus platform=android, to download_url
        // using "&".
        url += "&secret=" + secret + "&log_id=" + ParamManager.sessionId + "&platform=android&app_key="
                + appInfo.getAppkey()
                + "&cuid=" + ParamManager.getInstance(context).getCuid() + "&api_key="
                + AppUnionSDK.getInstance(context).getApiKey() + "&params="
                + ParamManager.getInstance(context).encodeParams(
                        2, "download_list", appInfo.getApp_name(), pos);
        Download download = new Download();
        // Joins app name and version code, so app "Foo" at version 12 gives "Foo12.apk".
        download.mFileName = appInfo.getApp_name() + appInfo.getVersion_code() + ".apk";
        download.mSavedPath = "";
        download.mFileLength = appInfo.getApp_file_size();
        download.mUrl = url;
        download.mMimeType = "application/vnd.android.package-archive";
        // PackageReceiver later removes the package name from this source key to recover the app
        // key.
        download.mSourceKey = appInfo.getSourceKey();
        // The bill URL is stored as the ETag. After an install, PackageReceiver passes it to
        // launchApp for the down_complete=2 report.
        download.mETag = appInfo.getBill_url();
        DownloadManager.getInstance(context).start(download);
    }

    /**
     * 获取手机安装的包名
     */
    private String getInstalledPackageNames() {
        // Builds a comma-separated list of installed packages that have a launcher activity, such
        // as "com.a,com.b", and returns an empty string when none qualify. A single main/launcher
        // Intent is reused, with only its package changed on each pass.
        StringBuilder packagenames = new StringBuilder();
        List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(0);
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        for (int i = 0, count = apps.size(); i < count; i++)
        {
            PackageInfo info = apps.get(i);
            mainIntent.setPackage(info.packageName);
            if (hasLauncherActivity(pm, context, mainIntent))
            {
                if (packagenames.length() > 0) packagenames.append(",");
                packagenames.append(info.packageName);
            }
        }
        return packagenames.toString();
    }

    /**
     * Returns true when at least one activity resolves for the launcher intent scoped to one
     * package.
     */
    private boolean hasLauncherActivity(PackageManager mgr, Context context, Intent intent) {
        List<ResolveInfo> resolves = mgr.queryIntentActivities(intent, 0);
        if (resolves == null || resolves.size() < 1)
        {
            return false;
        }
        else
        {
            return resolves.iterator().hasNext();
        }

    }

}
