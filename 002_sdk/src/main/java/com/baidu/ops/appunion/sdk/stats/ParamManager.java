/*
 * Builds and sends statistics reports for the SDK. A single, lazily created instance gathers
 * device and app details once, at construction, into a fixed query-string tail. Each report then
 * prepends a timestamp, the previous report's timestamp, action fields, a sequence and the current
 * network type. The whole string is URL-encoded, then Base64-encoded, and sent as one params value
 * in a GET request with the API key, cuid and session id. The previous timestamp is state shared
 * by all reports, updated on every encodeParams call.
 */
package com.baidu.ops.appunion.sdk.stats;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.baidu.android.common.util.CommonParam;
import com.baidu.android.common.util.DeviceId;
import com.baidu.ops.appunion.sdk.AppUnionSDK;
import com.baidu.ops.appunion.sdk.download.AppUtil;
import com.baidu.ops.appunion.sdk.download.DownloadConfig;
import com.baidu.ops.appunion.sdk.http.HttpClient;
import com.baidu.ops.appunion.sdk.http.ResponseHandler;
import com.baidu.util.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ParamManager {
    /**
     * Holds the application context, so the long-lived singleton keeps no reference to an
     * activity.
     */
    private Context context = null;
    /**
     * Cached cuid filled in by init; once it is non-empty, getCuid returns it without asking
     * CommonParam again.
     */
    private String cuid = null;
    private String appVersionCode;
    private ActivityManager activityManager;
    /**
     * The cuid followed by the creation time in milliseconds, set in init and sent as log_id with
     * every report.
     */
    public static String sessionId = "";
    /**
     * Time in seconds of the last encodeParams call; it is empty until the first call, so the
     * first report sends an empty prev_timestamp.
     */
    private String prevTimestamp = "";
    private String networkType;
    private String appVersionName;
    private String packageName;
    /**
     * Query-string tail built once in the constructor and appended to every encoded report.
     */
    private String commonParams;
    private String signature;
    private static final boolean debug = DownloadConfig.DEBUG;
    
    private static ParamManager instance;

    /**
     * init must run before buildParams, which reads the packageName and appVersionCode that init
     * sets. Everything in commonParams is captured here once, so later changes to location,
     * installed apps or permissions are not reflected for the life of this instance.
     */
    private ParamManager(Context context) {
        this.context = context.getApplicationContext();
        init();
        commonParams = buildParams();
    }

    /**
     * Every field starts with &, so the result can follow the per-report fields directly.
     * emptyIfNull keeps each key present with an empty value when data is missing, for example
     * &imsi= without the permission.
     */
    private String buildParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("&sdk_version=" + emptyIfNull("2.0"));
        sb.append("&product_version=" + emptyIfNull(appVersionCode));

        /*签名算法*/
        signature = AppUtil.getSignature(context, packageName);
        // Unlike the other keys, sdk_signature is left out entirely when no signature was
        // obtained.
        if(!TextUtils.isEmpty(signature)){
            sb.append("&sdk_signature=" + emptyIfNull(signature));
        }

        sb.append("&imei=" + emptyIfNull(DeviceId.getIMEI(context)));

        String gps = AppUnionSDK.getInstance(context).getLocationString();
        sb.append("&gps=" + emptyIfNull(gps));
        String imsi = "";
        // Without READ_PHONE_STATE the imsi stays empty; with it, a null subscriber id is also
        // turned into an empty string.
        if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            imsi = "";
        }else{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imsi = tm.getSubscriberId();
            }
            if(TextUtils.isEmpty(imsi)){
                imsi = "";
            }
        }
        sb.append("&imsi=" + emptyIfNull(imsi));
        sb.append("&os_version=" + emptyIfNull(android.os.Build.VERSION.RELEASE));
        sb.append("&brand=" + emptyIfNull(android.os.Build.MANUFACTURER));
        sb.append("&model=" + emptyIfNull(android.os.Build.MODEL));
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        sb.append("&resolution=" + emptyIfNull(width + "x" + height));
        String mac = "";
        // The MAC needs ACCESS_WIFI_STATE and GINGERBREAD or later; otherwise it is sent empty.
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            mac = "";
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                if (info != null) {
                    mac = info.getMacAddress();
                }
                if(TextUtils.isEmpty(mac)){
                    mac = "";
                }
            }
        }
        sb.append("&mac=" + emptyIfNull(mac));

        String runningAppHead = "";
        List<PackageInfo> runningAppList = new ArrayList<PackageInfo>();
        // Keeps installed packages whose FLAG_SYSTEM bit is clear, in the order the package
        // manager returns them.
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
        for(int i=0;i<packageInfoList.size();i++){
            PackageInfo info = packageInfoList.get(i);
            if((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                runningAppList.add(info);
            }
        }
        int count = runningAppList.size();
        // At most ten package names are sent.
        if(count>10){
            count = 10;
        }

        if (runningAppList != null) {
            // Joins names with commas and no trailing comma: apps a, b and c give a,b,c, and no
            // apps give an empty value.
            for (int i = 0; i < count; i++) {
                PackageInfo packageInfo = runningAppList.get(i);
                runningAppHead = runningAppHead + packageInfo.packageName;
                if (i != count - 1) {
                    runningAppHead = runningAppHead + ",";
                }
            }
        }
        sb.append("&running_app_list=" + emptyIfNull(runningAppHead));
        sb.append("&platform=android");
        return sb.toString();
    }

    /**
     * Maps both null and the empty string to empty, so concatenating the result never writes the
     * word null.
     */
    private String emptyIfNull(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return str;
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context argument is
     * used only on that first call and ignored afterwards.
     */
    public static synchronized ParamManager getInstance(Context context) {
        if (instance == null)
            instance = new ParamManager(context);
        return instance;
    }

    private void init() {

        packageName = context.getPackageName();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // If the package lookup fails, the version fields stay null and are later sent as
            // empty values.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            appVersionName = info.versionName;
            appVersionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The field is still null at this point, so getCuid always generates a value here, and
        // that result becomes the cached cuid.
        cuid = getCuid();
        sessionId = cuid + System.currentTimeMillis();
    }
    
    public String encodeParams(int actionType, String action, String packageName, int sequence){
        StringBuilder sb = new StringBuilder();
        // Seconds since the epoch as a decimal string.
        String timestamp = System.currentTimeMillis() / 1000 + ""; 
        sb.append("timestamp=" + emptyIfNull(timestamp));
        sb.append("&prev_timestamp=" + emptyIfNull(prevTimestamp));
        // Updated before returning, so the next call reports this call's time as prev_timestamp.
        prevTimestamp = timestamp;
        sb.append("&download_app_name=" + emptyIfNull(packageName));
        // An actionType of -1 omits both action_type and action; a sequence of -1 still sends the
        // key, as an empty sequence=.
        if(actionType!=-1){
            sb.append("&action_type=" + actionType);
            sb.append("&action=" + emptyIfNull(action));
        }
        if(sequence!=-1){
            sb.append("&sequence=" + sequence);
        }else{
            sb.append("&sequence=");
        }
        // Network type is looked up on every report rather than captured once in commonParams.
        networkType = getNetworkType(context);
        sb.append("&network=" + emptyIfNull(networkType));
        sb.append(commonParams);
        
        
        String params = sb.toString();
        try {
            // The whole string, for example timestamp=T&prev_timestamp=P&..., is URL-encoded
            // first, so & and = become escapes inside the Base64 payload; reading it back means
            // Base64-decoding and then URL-decoding.
            params = URLEncoder.encode(sb.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new String(Base64Encoder.B64Encode(params.getBytes()));
    }

    /**
     * The url argument fills the download_app_name slot of encodeParams, while packageName is sent
     * separately as the package_name request parameter. The response goes to a plain
     * ResponseHandler, so nothing here acts on the result.
     */
    public void report(int actionType, String action, String url, String packageName, int seq) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("params", encodeParams(actionType, action, url, seq));
        params.put("api_key", AppUnionSDK.getInstance(context).getApiKey());
        params.put("cuid", getCuid());
        params.put("log_id", sessionId);
        params.put("package_name", packageName);
        new HttpClient().get(DownloadConfig.REPORT_URL, params, new ResponseHandler());
    }

    /**
     * Returns the cached value when present; otherwise it fetches a cuid from CommonParam, logs it
     * when debug is on, and URL-encodes it. The local variable shadows the field, so only init
     * stores the result.
     */
    public String getCuid() {
        if(!TextUtils.isEmpty(cuid)){
            return cuid;
        }
        String cuid = CommonParam.getCUID(context);
        if(debug){
            Log.d("BaiduParamManager", "new generated uid " + cuid);
        }
        try {
            cuid = URLEncoder.encode(cuid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return cuid;
    }

    /**
     * Returns WF for a connected or connecting network whose type name is wifi, and a mobile
     * generation label otherwise. It returns an empty string when the context is null or no
     * network is active.
     */
    public String getNetworkType(Context context) {
        String netType = "";
        if (context != null) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conn.getActiveNetworkInfo();
            if (info != null && info.isConnectedOrConnecting()) {
                if (info.getTypeName().equalsIgnoreCase("wifi")) {
                    netType = "WF";
                } else {
                    // 2G is the mobile default, so EDGE, GPRS and any subtype not listed below
                    // stay 2G; LTE becomes 4G, and the listed UMTS, CDMA and HSPA-family subtypes
                    // become 3G.
                    netType = "2G";
                    switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        break;
                    
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        netType = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        netType = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        netType = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        netType = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        netType = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        netType = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        netType = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        netType = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = "4G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        netType = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        netType = "3G";
                        break;
                    }
                }
            }
        }
        return netType;
    }
}
