/*
 * Applies visibility on the main looper. Message 1 makes the banner VISIBLE; any other code,
 * including the 0 sent by the hide listener, makes it GONE so it takes no layout space.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

class BannerVisibilityHandler extends Handler {
  final BaiduBanner banner;

  BannerVisibilityHandler(BaiduBanner banner, Looper looper) {
    super(looper);
    this.banner = banner;
  }

  @Override
  public void handleMessage(Message msg) {

    if (msg.what == 1) {
      banner.setVisibility(View.VISIBLE);
    } else {
      banner.setVisibility(View.GONE);
    }

  }
}
