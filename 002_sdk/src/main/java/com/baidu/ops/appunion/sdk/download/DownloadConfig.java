/*
 * Mutable static URLs for the list page, the web dialog page and the report endpoint. Before each
 * test, TestHost replaces all three with its mock server's URLs; DEBUG is final and cannot be
 * changed this way.
 */
package com.baidu.ops.appunion.sdk.download;

/**
 * 服务器地址；宿主应用在使用SDK前可指向自己的广告服务器
 */
public class DownloadConfig {
    public static final boolean DEBUG = false;

    /**
     * 应用列表和banner的页面
     */
    public static String url = "http://localhost:8080/appunion/list.html";

    /**
     * WebDialog的页面
     */
    public static String WEB_DIALOG_URL = "http://localhost:8080/appunion/dialog.html";

    /**
     * 统计上报地址
     */
    public static String REPORT_URL = "http://localhost:8080/appunion/report";
}
