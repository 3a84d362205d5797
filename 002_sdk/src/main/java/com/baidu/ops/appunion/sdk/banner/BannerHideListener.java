/*
 * A click listener that hides the owning banner by sending message 0 to its main-looper visibility
 * handler.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.view.View;

class BannerHideListener implements View.OnClickListener {
  final BaiduBanner banner;

  BannerHideListener(BaiduBanner banner) {
    this.banner = banner;
  }

  @Override
  public void onClick(View view) {
    banner.visibilityHandler.sendEmptyMessage(0);
  }
}
