/*
 * Hosts a full-screen WebView that loads DownloadConfig.url and exposes this activity to the
 * page's JavaScript as bd_ops_bt. Through that bridge the page can start downloads, open apps,
 * read device and session parameters, and ask which listed apps are installed. onCreate builds the
 * WebView and an error layout, then setup chooses between them by network state and registers a
 * receiver for package add and remove broadcasts, which onDestroy unregisters. A download request
 * arrives from the page as JSON and becomes two things: a billing request, and a signed download
 * URL carrying session, cuid, api key and encoded stats params. The download URL is handed to
 * DownloadManager.
 */
package com.baidu.ops.appunion.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.ops.appunion.sdk.AppUnionSDK;
import com.baidu.ops.appunion.sdk.http.HttpClient;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用列表页，在WebView中显示DownloadConfig.url
 */
public class AppListActivity extends Activity {
    WebView webView;
    ProgressDialog progressDialog;
    /**
     * Set to this activity in onCreate; the JavaScript bridge methods use it for SDK singletons,
     * toasts and the download manager.
     */
    Context context;
    DownloadController downloadController;

    /**
     * rootLayout must exist before setup runs, because setup may call showErrorView, which fills
     * it. The no-title feature is requested before any content view is set, as Android requires.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        webView = new WebView(this);
        rootLayout = new RelativeLayout(this);
        setup();
    }

    /**
     * Chooses the first content view: the WebView when any network reports connected, otherwise
     * the error layout. The package receiver is registered in both cases, so onDestroy always has
     * a registration to undo.
     */
    void setup() {
        boolean networkAvailable = isNetworkAvailable(this);
        if (networkAvailable) {
            loadWebPage();
        } else {
            showErrorView(true);
        }

        downloadController = new DownloadController(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the error layout with sizes for the new orientation. Passing false keeps the
     * current content view; if the error layout is already showing, it is refilled in place
     * because rootLayout is the same object.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        showErrorView(false);
    }

    /**
     * Returns true as soon as any entry from getAllNetworkInfo reports connected. Returns false
     * when the ConnectivityManager is unavailable or nothing is connected, and skips null entries.
     */
    boolean isNetworkAvailable(Context actContext) {
        Context context = actContext.getApplicationContext();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo networkInfo : networkInfos) {
                if (networkInfo != null && networkInfo.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any exception from resolving or starting the launch intent is caught and logged, and the
     * open report is still sent afterwards.
     */
    protected void launchAppAndReport(String bill_url, String app_package) {
        try {
            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(app_package);
            startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // request statistic for open
        HttpClient httpClient = new HttpClient();
        // bill_url must already contain a query string, since the flag is appended with & rather
        // than ?.
        String openUrl = bill_url + "&down_complete=2";
        httpClient.get(openUrl, null, new AppListRequestCallback(this));
    }

    /**
     * 以cursor指定的记录生成一条download对象
     */
    Download cursorToDownload(Cursor cursor) {
        //生成一条download对象
        Download download = new Download();
        //设置id
        download.mId = cursor.getLong(cursor.getColumnIndex("_id"));
        //设置url
        download.mUrl = cursor.getString(cursor.getColumnIndex("uri"));
        //设置保存路径
        download.mFileName = cursor.getString(cursor.getColumnIndex("_data"));
        download.mSavedPath = cursor.getString(cursor
                .getColumnIndex("saved_path_for_user"));
        //设置文件大小
        download.mFileLength = cursor
                .getLong(cursor.getColumnIndex("total_bytes"));
        //设置当前下载了多大
        download.mCurrentLength = cursor.getLong(cursor
                .getColumnIndex("current_bytes"));
        //用Saved_path和Save_filename创建一个file，
        File file = new File(download.mSavedPath + File.separator
                + download.mFileName);
        //如果存在这个文件就下载的文件大小为这个文件的大小
        if (file.exists()) {
            // The file on disk overrides the current_bytes value read above, so progress reflects
            // what was written; a missing file resets progress to 0 whatever the database says.
            download.mCurrentLength = file.length();
        } else {//如果不存在，设置下载的文件大小为0
            download.mCurrentLength = 0L;
        }
        //设置下载状态
        download.mState = DownloadState.getState(cursor.getInt(cursor
                .getColumnIndex("status")));

        download.mFailReason = cursor.getString(
                cursor.getColumnIndex("failreason")
        );
        download.mMimeType = cursor.getString(
                cursor.getColumnIndex("mimetype"));
        download.mETag = cursor.getString(
                cursor.getColumnIndex("etag"));

        download.mSourceKey = cursor.getString(
                cursor.getColumnIndex("saved_source_key_user"));

        // Both notification flags are stored as integers; only the value 1 counts as true, and any
        // other value as false.
        download.mNeedNotification = cursor.getInt(
                cursor.getColumnIndex("notificationneeded")) == 1;
        download.mNotificationShowed = cursor.getInt(cursor
                .getColumnIndex("notificationshowed")) == 1;
        return download;
    }

    /**
     * Reports a back_list event with type 3 and pos -1 before closing. goBack, called from the
     * page, closes without this report.
     */
    public void onBackPressed() {
        ParamManager.getInstance(this).report(3, "back_list", "", "", -1);
        finish();
    }

    /**
     * Created at field initialization, so it exists before setup registers it; the same instance
     * must reach unregisterReceiver in onDestroy.
     */
    private BroadcastReceiver downloadReceiver = new PackageChangeReceiver(this);

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    final void loadWebPage() {
        setContentView(webView);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(DownloadConfig.url);
        webView.addJavascriptInterface(this, "bd_ops_bt");
        webView.setWebViewClient(new AppListWebViewClient(this));
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 9 dp at density
     * 1.5 gives 13.5 + 0.5 = 14, and at density 2.0 gives 18.5, truncated to 18.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * highlight is compiled as a case-insensitive regular expression, so metacharacters in it are
     * not literal. An invalid pattern is caught and logged, leaving the text without spans.
     */
    public static void highlightHotTitle(Spannable spannable, String highlight) {
        try {
            Matcher m = Pattern.compile(highlight, Pattern.CASE_INSENSITIVE).matcher(spannable);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.rgb(6, 153, 246));
            while (m.find()) {
                spannable.setSpan(span, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once in onCreate and reused; showErrorView clears it with removeAllViews on every
     * call, so repeated calls don't stack views.
     */
    private RelativeLayout rootLayout;

    /**
     * Always rebuilds the error layout: image, message and click listener. Only when show is true
     * does it become the content view. Portrait versus landscape is decided by comparing the
     * default display's height with its width, and each has its own sizes and margins.
     */
    @SuppressWarnings("deprecation")
    protected void showErrorView(boolean show) {
        rootLayout.removeAllViews();

        ImageView errorImageView = new ImageView(this);
        // Id 121 lets the message be placed BELOW the image through addRule further down.
        errorImageView.setId(121);
        try {
            // If error.png can't be opened, the IOException is logged and the image view stays
            // empty, but the rest of the layout is still built.
            InputStream errorImage = getAssets().open("error.png");
            errorImageView.setImageDrawable(new BitmapDrawable(BitmapFactory
                    .decodeStream(errorImage)));
            errorImage.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.FILL_PARENT);
        rootLayout.setLayoutParams(params);

        RelativeLayout.LayoutParams errorImageParams;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // if portrait
        if (height > width) {
            errorImageParams = new RelativeLayout.LayoutParams(dip2px(this, 158),
                    dip2px(this, 120));
            errorImageParams.setMargins(0, dip2px(this, 168), 0, 0);
        } else {
            errorImageParams = new RelativeLayout.LayoutParams(dip2px(this, 128),
                    dip2px(this, 90));
            errorImageParams.setMargins(0, dip2px(this, 80), 0, 0);
        }
        errorImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLayout.addView(errorImageView, errorImageParams);

        TextView errorText = new TextView(this);
        errorText.setTextColor(Color.rgb(102, 102, 102));
        // The size is given in pixels from dip2px, so 9 dp scales with screen density but not with
        // the user's font scale setting.
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dip2px(this, 9));
        SpannableString errorStr = new SpannableString("网络异常，点击屏幕刷新");
        highlightHotTitle(errorStr, "点击屏幕");
        errorText.setText(errorStr);
        RelativeLayout.LayoutParams errorTextParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        errorTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        errorTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        errorTextParams.addRule(RelativeLayout.BELOW, 121);
        if (height > width) {
            errorTextParams.setMargins(0, dip2px(this, 72), 0, 0);
        } else {
            errorTextParams.setMargins(0, dip2px(this, 36), 0, 0);
        }
        rootLayout.addView(errorText, errorTextParams);

        rootLayout.setBackgroundColor(Color.rgb(245, 245, 245));
        if (show) {
            setContentView(rootLayout);
        }
        // Taps anywhere on the background go to an AppListClickListener, which is attached anew on
        // every rebuild.
        rootLayout.setClickable(true);

        rootLayout.setOnClickListener(new AppListClickListener(this));

    }

    @JavascriptInterface
    public void goBack() {
        finish();
    }

    @JavascriptInterface
    public void log(String msg) {
        Log.d("jslog", msg);
    }

    /**
     * Parses app fields from the page's JSON and fires a billing request. The request URL adds an
     * MD5 secret over the constant prefix joined with app_key, plus the api key, session id, cuid
     * and download_list params.
     */
    @JavascriptInterface
    public void startDownload(String data) {
        AppInfo appInfo = new AppInfo();
        int pos = 0;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String appKey = jsonObject.optString("app_key");
            appInfo.setAppkey(appKey);
            appInfo.setDownload_url(jsonObject.optString("download_url"));
            appInfo.setApp_name(jsonObject.optString("app_name"));
            appInfo.setApp_package(jsonObject.optString("app_package"));
            appInfo.setApp_file_size(jsonObject.optLong("app_file_size"));
            appInfo.setVersion_code(jsonObject.optInt("version_code"));
            pos = jsonObject.optInt("pos");
            String billUrlRoot 	= jsonObject.optString("bill_url");
            String appKeyName = "SECRET_SALT_PLACEHOLDER" + appKey;
            String secret = Md5Util.md5(appKeyName);
            String billURL = billUrlRoot + "&secret=" + secret + "&app_key=" + appKey + "&api_key=" + AppUnionSDK.getInstance(context).getApiKey() + "&log_id=" +
                    ParamManager.sessionId + "&cuid=" + ParamManager.getInstance(context).getCuid() + "&params=" + ParamManager.getInstance(context).encodeParams(
                    2, "download_list", appInfo.getApp_name(), pos);
            HttpClient webClient = new HttpClient();
            webClient.get(billURL, null, new AppListUpdateCallback(this));

            // The full billing URL is stored on the AppInfo; downloadApp later copies it into the
            // download's mETag.
            appInfo.setBill_url(billURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even when parsing failed, with whatever fields were set before the exception and
        // pos possibly still 0.
        downloadApp(appInfo, pos);

    }

    /**
     * Any failure, including malformed JSON, is caught and logged. A missing app_package reaches
     * AppUtil.openApp as an empty string, because optString returns one.
     */
    @JavascriptInterface
    public void openApp(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String appPackage = jsonObject.optString("app_package");
            AppUtil.openApp(context, appPackage);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns a JSON string of OS name, network type, OS release and device model. If a put fails,
     * the fields added before it are still returned.
     */
    @JavascriptInterface
    public String getFbParams() {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("os", "Android");
            jsonObject.put("network_type", ParamManager.getInstance(context).getNetworkType(context));
            jsonObject.put("os_version", Build.VERSION.RELEASE);
            jsonObject.put("mobile_model", Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Takes a JSON array of objects with app_package and app_key. Returns, as a JSON array string,
     * the app_key of each entry whose package is launchable and installed. For example, entries
     * for packages a (key k1) and b (key k2), with only a installed, give ["k1"].
     */
    @JavascriptInterface
    public String getInstalledKey(String data) {
        JSONArray returnApps = new JSONArray();
        String packageNames = getInstalledPackageNames();
        try {
            JSONArray jsonArray = new JSONArray(data);
            if(jsonArray != null && jsonArray.length() > 0) {
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject js = (JSONObject)jsonArray.opt(i);
                    String app_package = js.optString("app_package");
                    String app_key = js.optString("app_key");
                    // The comparison is on whole names after splitting on commas, so a name that
                    // is only a prefix of an installed package doesn't match; the list is split
                    // again for each entry.
                    if(packageNames != null && Arrays.asList(TextUtils.split(packageNames, ",")).contains(app_package)) {
                        returnApps.put(app_key);
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return returnApps.toString();
    }

    /**
     * Supplies the page's list request parameters: platform, an MD5 secret over the constant
     * prefix plus the api key, log_id, api_version 2.0, api key, cuid and the launchable package
     * list. It also adds show_list params encoded with type 1 and pos -1.
     */
    @JavascriptInterface
    public String getParams() {

        String appKeyName = "SECRET_SALT_PLACEHOLDER" + AppUnionSDK.getInstance(this).getApiKey();
        String secret = Md5Util.md5(appKeyName);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("platform", "android");
            jsonObject.put("secret", secret);
            jsonObject.put("log_id", ParamManager.sessionId);
            jsonObject.put("api_version", "2.0");
            jsonObject.put("api_key", AppUnionSDK.getInstance(this).getApiKey());
            jsonObject.put("cuid", ParamManager.getInstance(this).getCuid());
            jsonObject.put("package_name", getInstalledPackageNames());
            jsonObject.put("params", ParamManager.getInstance(this).encodeParams(1, "show_list", "", -1));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * Synchronized on the activity, so concurrent bridge calls build and start downloads one at a
     * time. With no network it shows a toast and returns before building anything. The download
     * URL must already contain a query string, because every parameter is appended with &.
     */
    private synchronized void downloadApp(AppInfo appInfo, int pos) {
        if (!AppUtil.isNetworkAvailable(context)) {
            ToastUtil.showToast(context, "网络异常，请检查网络后重试");
            return;
        }

        String url = appInfo.getDownload_url();

        String appKeyName = "SECRET_SALT_PLACEHOLDER" + appInfo.getAppkey();
        String secret = Md5Util.md5(appKeyName);


        StringBuilder builder = new StringBuilder().append(url).append("&secret=").append(secret);

        builder.append("&log_id=").append(ParamManager.sessionId)
                .append("&platform=android")
                .append("&app_key=").append(appInfo.getAppkey())
                .append("&cuid=" + ParamManager.getInstance(context).getCuid())
                .append("&api_key=" + AppUnionSDK.getInstance(context).getApiKey())
                .append("&params=").append(ParamManager.getInstance(context).encodeParams(2, "download_list", appInfo.getApp_name(), pos));

        url = builder.toString();

        // The file name is the app name followed directly by the version code: name Foo with
        // version 12 gives Foo12.apk.
        Download download = new Download();
        download.mFileName = appInfo.getApp_name()
                + appInfo.getVersion_code() + ".apk";
        download.mSavedPath = "";
        download.mFileLength = appInfo.getApp_file_size();
        download.mUrl = url;
        download.mMimeType = "application/vnd.android.package-archive";
        download.mSourceKey = appInfo.getSourceKey();
        // mETag holds whatever setBill_url stored, which startDownload sets only when parsing got
        // that far.
        download.mETag = appInfo.getBill_url();
        DownloadManager.getInstance(context).start(download);

    }

    /**
     * Builds a comma-separated list of installed packages that have an activity for MAIN with
     * LAUNCHER, reusing one intent and changing its package on each pass. The separator is added
     * only before later entries, so there is no stray comma, and the result is an empty string
     * when no package qualifies.
     */
    private String getInstalledPackageNames() {
        StringBuilder apps = new StringBuilder();
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        PackageManager packageManager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        int packageCount = packages.size();
        for (int i=0; i<packageCount; i++) {
            PackageInfo packageInfo = packages.get(i);
            mainIntent.setPackage(packageInfo.packageName);
            if (hasLauncherActivity(packageManager, this, mainIntent)) {
                if (apps.length() > 0) {
                    apps.append(",");
                }
                apps.append(packageInfo.packageName);
            }
        }
        return apps.toString();
    }

    /**
     * True when queryIntentActivities returns at least one match for the package-scoped intent; a
     * null or empty result gives false.
     */
    private static boolean hasLauncherActivity(PackageManager packageManager, Context context, Intent intent) {
        List activities = packageManager.queryIntentActivities(intent, 0);
        if(activities == null || activities.size() < 1) {
            return false;
        } else {
            Iterator iterator = activities.iterator();
            return iterator.hasNext();
        }
    }
}
