/*
 * Handles the response to the billing GET that sendDownloadUrl sends when a download starts. Every
 * override only calls the ResponseHandler default, leaving the outcome to that base class.
 */
package com.baidu.ops.appunion.sdk.banner;

import com.baidu.ops.appunion.sdk.http.ResponseHandler;

class DownloadBillCallback extends ResponseHandler {
  final BaiduBannerView bannerView;

  DownloadBillCallback(BaiduBannerView bannerView) {
    this.bannerView = bannerView;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onFailure(Throwable err, String msg) {
    super.onFailure(err, msg);
  }

  @Override
  public void onSuccess(String msg) {
    super.onSuccess(msg);
  }
}
