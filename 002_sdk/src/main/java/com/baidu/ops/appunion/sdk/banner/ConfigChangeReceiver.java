/*
 * A receiver that BaseBanner registers for ACTION_CONFIGURATION_CHANGED while its window is
 * visible; each broadcast calls the banner's onConfigChanged, which in BaiduBanner reloads the web
 * view.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConfigChangeReceiver extends BroadcastReceiver {
    final BaseBanner banner;

    ConfigChangeReceiver(BaseBanner banner) {
        this.banner = banner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //配置变化时通知banner
        banner.onConfigChanged();
    }
}
