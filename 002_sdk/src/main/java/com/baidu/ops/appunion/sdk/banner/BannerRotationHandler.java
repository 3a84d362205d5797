/*
 * A main-looper handler that drives rotation: each ROTATE_MESSAGE calls rotate and schedules the
 * next one bannerInterval ms later. The chain therefore runs until stopRotation removes the
 * pending message.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class BannerRotationHandler extends Handler {
    final BaseBanner banner;
    public static final int ROTATE_MESSAGE = 1001;

    BannerRotationHandler(BaseBanner banner, Looper looper) {
        super(looper);
        this.banner = banner;
    }

    @Override
    public void handleMessage(Message msg) {
        banner.rotate();
        //continue to send
        banner.rotateHandler.removeMessages(ROTATE_MESSAGE);
        banner.rotateHandler.sendEmptyMessageDelayed(ROTATE_MESSAGE, banner.bannerInterval);
    }
}
