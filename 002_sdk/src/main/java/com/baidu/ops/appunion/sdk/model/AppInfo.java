/*
 * Holds one app's listing data (name, package, key, version, size, icon, download and bill URLs,
 * category, rating, download count, comment and banner) as plain mutable fields with no
 * validation. The accessors use underscore names such as getApp_name, while the fields are
 * camelCase, so other code reaches these values only through the underscore names. getSourceKey
 * derives a combined identifier from the package and the key.
 */
package com.baidu.ops.appunion.sdk.model;

public class AppInfo {
    private String appName;
    private String appPackage;
    private String appkey;
    // 版本号
    private int versionCode;
    private long appFileSize;
    private String appIcon;
    private String downloadUrl;
    private String category;
    /**
     * Star level is kept as text rather than a number, so callers must parse it themselves.
     */
    private String starlevel;
    private long downnum;
    private String comment;
    private String banner;
    private String billUrl;

    public String getBill_url() {
        return billUrl;
    }

    public void setBill_url(String bill_url) {
        this.billUrl = bill_url;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public int getVersion_code() {
        return versionCode;
    }

    public void setVersion_code(int version_code) {
        this.versionCode = version_code;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getApp_name() {
        return appName;
    }

    public void setApp_name(String app_name) {
        this.appName = app_name;
    }

    public String getApp_package() {
        return appPackage;
    }

    public void setApp_package(String app_package) {
        this.appPackage = app_package;
    }

    public long getApp_file_size() {
        return appFileSize;
    }

    public void setApp_file_size(long app_file_size) {
        this.appFileSize = app_file_size;
    }

    public String getApp_icon() {
        return appIcon;
    }

    public void setApp_icon(String app_icon) {
        this.appIcon = app_icon;
    }

    public String getDownload_url() {
        return downloadUrl;
    }

    public void setDownload_url(String download_url) {
        this.downloadUrl = download_url;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStarlevel() {
        return starlevel;
    }

    public void setStarlevel(String starlevel) {
        this.starlevel = starlevel;
    }

    public long getDownnum() {
        return downnum;
    }

    public void setDownnum(long downnum) {
        this.downnum = downnum;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Concatenates package then key with no separator: package com.example.game and key a1 give
     * com.example.gamea1. A null part becomes the text null, and different pairs can give the same
     * key when the split point shifts.
     */
    public String getSourceKey() {
        return appPackage + appkey;
    }


}
