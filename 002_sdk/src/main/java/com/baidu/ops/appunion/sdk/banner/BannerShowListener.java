/*
 * A click listener that shows the owning banner by sending message 1 to its main-looper visibility
 * handler.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.view.View;

class BannerShowListener implements View.OnClickListener {
  final BaiduBanner banner;

  BannerShowListener(BaiduBanner banner) {
    this.banner = banner;
  }

  @Override
  public void onClick(View view) {
    banner.visibilityHandler.sendEmptyMessage(1);
  }
}
