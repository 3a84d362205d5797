/*
 * Hosts one web-backed banner view inside the inherited switcher and connects the page's hide and
 * show requests to a main-looper handler that changes this banner's visibility. Rotation ticks and
 * configuration-change broadcasts from the base class both end in a reload of that view.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class BaiduBanner extends BaseBanner {

  private String tag = BaiduBanner.class.getSimpleName();
  private boolean initialized;
  private BaiduBannerView bannerView;
  private int mode = 1;
  Context context;
  public static int defaultType = 1;


  public BaiduBanner(Context context) {
    // Delegates to the two-argument constructor, so initView also runs on this path, exactly once.
    this(context, null);
    this.context = context;
  }

  public BaiduBanner(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    // By this point super has created switcher, and the field initializers, including both
    // listeners and visibilityHandler, have run, so initView hands the view non-null callbacks.
    initView();
  }

  private void initView() {

    setClickable(true);
    initialized = true;
    bannerView = new BaiduBannerView(getContext());
    bannerView.setBackListener(hideClickListener);
    bannerView.setShowListener(showClickListener);
    switcher.addView(bannerView);
  }

  @Override
  public void rotate() {
    onConfigChanged();
  }

  public void setBannerType(BannerType bannerType) {
    if (null != bannerView) {
      bannerView.setBannerType(bannerType);
    }
  }

  @Override
  protected void onConfigChanged() {
    if (null != bannerView) {
      bannerView.refresh();
    }
  }

  View.OnClickListener hideClickListener = new BannerHideListener(this);
  View.OnClickListener showClickListener = new BannerShowListener(this);
  Handler visibilityHandler = new BannerVisibilityHandler(this, Looper.getMainLooper());

}
