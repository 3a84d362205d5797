/*
 * The two banner layouts. getState maps 0 and 1 to constants, and any other value, such as 5 or
 * -1, falls back to IMAGE_ONLY.
 */
package com.baidu.ops.appunion.sdk.banner;

public enum BannerType {
  /**
   * 图片
   */
  IMAGE_ONLY,

  /**
   * 图片+文字
   */
  IMAGE_TEXT;

  public static BannerType getState(int ordinal) {
    switch (ordinal) {
      case 0:
        return IMAGE_ONLY;
      case 1:
        return IMAGE_TEXT;
    }
    return IMAGE_ONLY;
  }

}
