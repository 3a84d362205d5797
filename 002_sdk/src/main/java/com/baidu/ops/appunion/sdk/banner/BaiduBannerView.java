/*
 * Hosts a WebView that loads the ad page from DownloadConfig.url and exposes this object to the
 * page's script as "bd_ops_bt". The page reads its request parameters through getParams and then
 * calls back into the annotated methods. Each ad action builds a signed billing URL and sends a
 * report GET, with down_complete set to 4 for an impression, 3 for opening the detail URL and 2
 * for a launch. Downloads go to DownloadManager with the billing URL carried in the ETag field.
 * While the view is attached, a package receiver matches installs and removals against the
 * download table and reports the result back to the page.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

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
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告组件
 */
public class BaiduBannerView extends RelativeLayout {


  int duration = 1000 * 2;
  private int bannerHeight;
  private int shortSide;

  /**
   * 详情页的地址
   */
  public String mDetailUrl;
  Context context;
  private WindowManager windowManager;
  BannerType bannerType = BannerType.IMAGE_ONLY;
  WebView webView;
  View.OnClickListener backListener;
  View.OnClickListener showListener;

  public BaiduBannerView(Context context) {
    super(context);
    this.context = context;
    setup();
    // setup has already run and packageReceiver is already built from its field initializer; the
    // receiver only reads downloadQuery after attach, by which time it is set.
    downloadQuery=new DownloadController(this.context);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The "package" data scheme is required because these broadcasts carry package: URIs and would
    // not match a filter without it.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    filter.addDataScheme("package");
    // The receiver is registered on every attach and unregistered on detach, so registrations stay
    // paired with the view's time in a window.
    this.context.registerReceiver(packageReceiver, filter);
  }

  @Override
  protected void onDetachedFromWindow() {
    context.unregisterReceiver(packageReceiver);
    super.onDetachedFromWindow();
  }

  public void setBannerType(BannerType bannerType) {
    this.bannerType = bannerType;
  }

  public BannerType getBannerType() {
    return bannerType;
  }


  @Override
  protected void finalize() throws Throwable {

    try {
      // Any exception, such as the receiver having already been unregistered on detach, is printed
      // and ignored so super.finalize still runs.
      context.unregisterReceiver(packageReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.finalize();
  }


  /**
   * Maps the row the cursor is on to a Download, so the cursor must already be positioned on a
   * row. The stored current_bytes is replaced by the real size of the file at savedPath/fileName,
   * or by 0 when that file does not exist.
   */
  Download toDownload(Cursor cursor) {
    Download download = new Download();
    download.mId = cursor.getLong(cursor.getColumnIndex("_id"));
    download.mUrl = cursor.getString(cursor.getColumnIndex("uri"));
    download.mFileName = cursor.getString(cursor.getColumnIndex("_data"));
    download.mSavedPath = cursor.getString(cursor.getColumnIndex("saved_path_for_user"));
    download.mFileLength = cursor.getLong(cursor.getColumnIndex("total_bytes"));
    download.mCurrentLength = cursor.getLong(cursor.getColumnIndex("current_bytes"));
    File file=new File(download.mSavedPath+File.separator+download.mFileName);
    if(file.exists()){
      download.mCurrentLength=file.length();
    }else{
      download.mCurrentLength=0;
    }
    download.mState = DownloadState.getState(cursor.getInt(cursor.getColumnIndex("status")));
    download.mFailReason = cursor.getString(cursor.getColumnIndex("failreason"));
    download.mMimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
    download.mETag = cursor.getString(cursor.getColumnIndex("etag"));
    download.mSourceKey = cursor.getString(cursor.getColumnIndex("saved_source_key_user"));
    // These flags are stored as ints, and only an exact 1 counts as true.
    download.mNeedNotification = (cursor.getInt(cursor.getColumnIndex("notificationneeded")) == 1);
    download.mNotificationShowed = (cursor.getInt(cursor.getColumnIndex("notificationshowed")) == 1);
    return download;
  }

  /**
   * PackageChangeReceiver uses this to find the download row for a package that was just added or
   * removed.
   */
  DownloadController downloadQuery;

  /**
   * 包名变化的广播
   */
  private BroadcastReceiver packageReceiver = new PackageChangeReceiver(this);

  /**
   * Starts the package's launch activity. Any exception from the lookup or the start is only
   * printed, and the down_complete=2 report is sent either way.
   */
  protected void launchApp(final String bill_url, final String packageName) {


    try {
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
    new HttpClient()
        .get(bill_url + "&down_complete=2", null, new LaunchReportCallback(this));
  }

  /**
   * Returns the comma-joined names of installed packages that have a launcher activity, in the
   * order getInstalledPackages gives them, for example "com.a,com.b". It returns an empty string
   * when none qualify.
   */
  private String getInstalledPackageNames() {
    StringBuilder builder=new StringBuilder();
    List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
    final PackageManager packageManager = context.getPackageManager();
    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    int size = installedPackages.size();
    for (int i = 0; i < size; i++) {
      PackageInfo packageInfo = installedPackages.get(i);
      // A single Intent is reused, and setPackage narrows the MAIN/LAUNCHER query to the current
      // package on each pass.
      mainIntent.setPackage(packageInfo.packageName);
      if (hasLauncherActivity(packageManager, context, mainIntent)) {
        if(builder.length()>0){
          builder.append(",");
        }
        builder.append(packageInfo.packageName);
      }
    }
    return builder.toString();
  }

  /**
   * Returns true when the query resolves at least one activity; a null or empty result gives
   * false.
   */
  private boolean hasLauncherActivity(PackageManager packageManager, Context context, Intent mainIntent) {
    final List<ResolveInfo> resolveInfos = packageManager
        .queryIntentActivities(mainIntent, 0);
    if (resolveInfos == null || resolveInfos.size() < 1) {
      return false;
    }
    Iterator<ResolveInfo> itr = resolveInfos.iterator();
    return itr.hasNext();
  }


  /**
   * Reloading makes the page fetch getParams again, which picks up any new bannerType. BaiduBanner
   * calls this on every rotation tick and on every configuration change.
   */
  void refresh() {
    webView.reload();
    requestLayout();
  }

  private void setup() {
    windowManager = (WindowManager) getContext()
        .getSystemService(Context.WINDOW_SERVICE);
    int width = windowManager.getDefaultDisplay().getWidth();
    int height = windowManager.getDefaultDisplay().getHeight();
    shortSide = width > height ? height : width;
    // The banner height is 0.15625 of the shorter screen side. On a 720x1280 screen, shortSide is
    // 720 and 720*0.15625=112.5, which truncates to 112.
    bannerHeight = (int) (shortSide * 0.15625f);
    // The same params object is used for this view and for the WebView child: full width, height
    // from content.
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    setLayoutParams(params);
    webView = new WebView(context);
    // An alpha of 0 makes the WebView background fully transparent, so the host layout shows
    // through.
    webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    WebSettings webSettings = webView.getSettings();
    // Script must be enabled, or the page could not call any bridge method.
    webSettings.setJavaScriptEnabled(true);
    webView.loadUrl(DownloadConfig.url);
    // Only the public methods marked @JavascriptInterface are reachable from the page under this
    // name.
    webView.addJavascriptInterface(this, "bd_ops_bt");
    addView(webView, params);
  }


  /**
   * The page calls this on a WebView worker thread, not the UI thread. backListener therefore
   * posts the hide through a main-looper handler instead of touching the view directly.
   */
  @JavascriptInterface
  public void goBack() {
    backListener.onClick(this);
  }


  @JavascriptInterface
  public void log(String msg) {
    Log.d("BannerWeb",msg);
  }


  /**
   * Parses the ad JSON into an AppInfo and sends its billing URL with down_complete=4. Missing
   * keys become "" or 0 through the opt getters, and a parse error is only printed.
   */
  @JavascriptInterface
  public void logCpm(String json) {
    AppInfo appInfo = new AppInfo();
    try {
      JSONObject object = new JSONObject(json);
      String app_key=object.optString("app_key");
      appInfo.setAppkey(app_key);
      appInfo.setDownload_url(object.optString("download_url"));
      appInfo.setApp_name(object.optString("app_name"));
      appInfo.setApp_package(object.optString("app_package"));
      appInfo.setApp_file_size(object.optLong("app_file_size"));
      appInfo.setVersion_code(object.optInt("version_code"));
      int pos=object.optInt("pos");
      appInfo.setBill_url(buildBillUrl(object.optString("bill_url"),app_key , appInfo.getApp_name(), pos));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    new HttpClient()
        .get(appInfo.getBill_url() + "&down_complete=4", null, new CpmReportCallback(this));

  }


  /**
   * Opens the ad's download_url in WebActivity, then reports with down_complete=3, using the same
   * parsing as logCpm.
   */
  @JavascriptInterface
  public void openUrl(String json) {
    AppInfo appInfo = new AppInfo();
    try {
      JSONObject object = new JSONObject(json);
      String app_key=object.optString("app_key");
      appInfo.setAppkey(app_key);
      appInfo.setDownload_url(object.optString("download_url"));
      appInfo.setApp_name(object.optString("app_name"));
      appInfo.setApp_package(object.optString("app_package"));
      appInfo.setApp_file_size(object.optLong("app_file_size"));
      appInfo.setVersion_code(object.optInt("version_code"));
      int pos=object.optInt("pos");
      appInfo.setBill_url(buildBillUrl(object.optString("bill_url"),app_key , appInfo.getApp_name(), pos));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    Intent webIntent = new Intent(getContext(), WebActivity.class);
    webIntent.putExtra("url", appInfo.getDownload_url());
    getContext().startActivity(webIntent);
    new HttpClient()
        .get(appInfo.getBill_url() + "&down_complete=3", null, new OpenUrlReportCallback(this));
  }


  @JavascriptInterface
  public void showBanner() {
    showListener.onClick(this);
  }


  /**
   * Builds the JSON the page sends with its ad request. secret is the md5 of a fixed prefix plus
   * the api key, and bannerpic is "0" for IMAGE_ONLY and "1" for any other type. It also carries
   * the installed launcher packages and show_list params encoded with position -1. A JSONException
   * leaves a partly filled object, which is still returned.
   */
  @JavascriptInterface
  public String getParams() {
    String key = AppUnionSDK.getInstance(context).getApiKey();
    String signStr = Md5Util.md5("SIGN_SALT_PLACEHOLDER" + key);
    JSONObject jsonObject=new JSONObject();
    try {
      jsonObject.put("platform","android");
      if (bannerType == BannerType.IMAGE_ONLY) {
        jsonObject.put("bannerpic","0");
      } else {
        jsonObject.put("bannerpic","1");
      }
      jsonObject.put("secret",signStr);
      jsonObject.put("log_id",ParamManager.sessionId);
      jsonObject.put("api_version","2.0");
      jsonObject.put("api_key",AppUnionSDK.getInstance(context).getApiKey());
      jsonObject.put("cuid",ParamManager.getInstance(context).getCuid());
      jsonObject.put("package_name",getInstalledPackageNames());
      jsonObject.put("params",ParamManager.getInstance(context).encodeParams(1, "show_list", "", -1));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObject.toString();
  }


  /**
   * Unlike logCpm and openUrl, this uses sendDownloadUrl, which sends the billing GET immediately,
   * before downloadApp runs. pos stays 0 if parsing fails before it is read.
   */
  @JavascriptInterface
  public void startDownload(String json) {
    AppInfo appInfo = new AppInfo();
    int pos=0;
    try {
      JSONObject object = new JSONObject(json);
      String app_key=object.optString("app_key");
      appInfo.setAppkey(app_key);
      appInfo.setDownload_url(object.optString("download_url"));
      appInfo.setApp_name(object.optString("app_name"));
      appInfo.setApp_package(object.optString("app_package"));
      appInfo.setApp_file_size(object.optLong("app_file_size"));
      appInfo.setVersion_code(object.optInt("version_code"));
      pos=object.optInt("pos");
      appInfo.setBill_url(sendDownloadUrl(object.optString("bill_url"),app_key , appInfo.getApp_name(), pos));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    downloadApp(appInfo,pos);
  }

  /**
   * Appends the signature and identity parameters to bill_url with "&", so bill_url must already
   * carry a query string. For example, "...?id=7" becomes
   * "...?id=7&secret=<md5>&app_key=k&api_key=...&log_id=...&cuid=...&params=...". The signature is
   * the md5 of the fixed prefix plus app_key.
   */
  private String buildBillUrl(String bill_url,String app_key,String app_name, int pos){
    StringBuilder builder = new StringBuilder();
    String signStr = Md5Util.md5("SIGN_SALT_PLACEHOLDER" + app_key);
    builder.append(bill_url).append("&secret=").append(signStr).append("&app_key=").append(app_key)
        .append("&api_key=").append(AppUnionSDK.getInstance(context).getApiKey()).append("&log_id=").
        append(ParamManager.sessionId).append("&cuid=").append(ParamManager.getInstance(context).getCuid())
        .append("&params=").append(ParamManager.getInstance(context).encodeParams(2, "download_list", app_name, pos));
    return builder.toString();
  }


  /**
   * Builds the same URL as buildBillUrl, sends it right away through DownloadBillCallback, and
   * returns it so startDownload can store it as the bill URL.
   */
  private String  sendDownloadUrl(String bill_url,String app_key,String app_name, int pos){
    StringBuilder builder = new StringBuilder();
    String signStr = Md5Util.md5("SIGN_SALT_PLACEHOLDER" + app_key);
    builder.append(bill_url).append("&secret=").append(signStr).append("&app_key=").append(app_key)
        .append("&api_key=").append(AppUnionSDK.getInstance(context).getApiKey()).append("&log_id=").
        append(ParamManager.sessionId).append("&cuid=").append(ParamManager.getInstance(context).getCuid())
        .append("&params=").append(ParamManager.getInstance(context).encodeParams(2, "download_list", app_name, pos));
    String url=builder.toString();
    new HttpClient().get(
        url, null,
        new DownloadBillCallback(this));
    return url;
  }


  /**
   * synchronized, so concurrent bridge calls on this view build and start downloads one at a time.
   * With no network it shows a toast and returns without downloading. The billing GET from
   * sendDownloadUrl has already been sent by then.
   */
  private synchronized void downloadApp(AppInfo appInfo,int pos) {
    if (!AppUtil.isNetworkAvailable(context)) {
      ToastUtil
          .showToast(context,"网络异常，请检查网络后重试");
      return;
    }
    StringBuilder builder = new StringBuilder();
    String signStr = Md5Util.md5("SIGN_SALT_PLACEHOLDER" + appInfo.getAppkey());
    builder.append(appInfo.getDownload_url()).append("&secret=").append(signStr).append("&log_id=")
        .append(ParamManager.sessionId).append("&platform=android").append("&app_key=")
        .append(appInfo.getAppkey()).append("&cuid=").append(ParamManager.getInstance(context).getCuid())
        .append("&api_key=").append(AppUnionSDK.getInstance(context).getApiKey())
        .append("&params=").append(ParamManager.getInstance(context).encodeParams(2, "download_list", appInfo.getApp_name(), pos));
    Download download = new Download();
    // For example, an app named "Foo" with version code 12 is saved as "Foo12.apk".
    download.mFileName = appInfo.getApp_name() + appInfo.getVersion_code() + ".apk";
    download.mSavedPath = "";
    download.mFileLength = appInfo.getApp_file_size();
    download.mUrl = builder.toString();
    download.mMimeType = "application/vnd.android.package-archive";
    // PackageChangeReceiver later strips the package name from this key to recover the app_key it
    // reports to the page.
    download.mSourceKey = appInfo.getSourceKey();
    // The ETag slot carries the billing URL. PackageChangeReceiver reads it back and passes it to
    // launchApp for the down_complete=2 report.
    download.mETag=appInfo.getBill_url();
    DownloadManager.getInstance(context).start(download);
  }


  /**
   * Takes a JSON array of {app_package, app_key} objects and returns a JSON array of the app_keys
   * whose package is installed with a launcher activity. For example,
   * [{"app_package":"com.a","app_key":"k1"}] with com.a installed gives ["k1"]. A parse error
   * returns whatever was collected so far, down to "[]".
   */
  @JavascriptInterface
  public String getInstalledKey(String json){
    JSONArray jsonArray=new JSONArray();
    String packages=getInstalledPackageNames();
    try {
      JSONArray msgArray=new JSONArray(json);
      if(msgArray!=null&&msgArray.length()>0){
        int len=msgArray.length();
        for(int i=0;i<len;i++){
          JSONObject object= (JSONObject) msgArray.opt(i);
          String app_package=object.optString("app_package");
          String app_key=object.optString("app_key");
          // Splitting into exact names prevents a package whose name is only a substring of an
          // installed one from matching.
          if(packages!=null&&Arrays.asList(TextUtils.split(packages, ",")).contains(app_package)){
            jsonArray.put(app_key);
          }
        }

      }
    } catch (JSONException e) {
      e.printStackTrace();

    }
    return jsonArray.toString();
  }



  /**
   * Any failure, including malformed JSON, is printed and swallowed.
   */
  @JavascriptInterface
  public void openApp(String json){
    try{
      JSONObject object=new JSONObject(json);
      String app_package=object.optString("app_package");
      AppUtil.openApp(context,app_package);
    }  catch (Exception e){
      e.printStackTrace();
    }
  }


  /**
   * BaiduBanner.initView sets both listeners right after construction; goBack and showBanner use
   * them.
   */
  void setBackListener(View.OnClickListener backListener) {
    this.backListener = backListener;
  }

  void setShowListener(View.OnClickListener showListener) {
    this.showListener = showListener;
  }
}
