/*
 * A frame that holds banner views in a ViewSwitcher, starts hidden, and runs a timed rotation
 * while its window is visible. Window visibility drives two things: becoming VISIBLE registers a
 * configuration-change receiver and starts the ticks, and any other state stops the ticks and
 * unregisters the receiver. Subclasses supply rotate, which runs on each main-looper tick, and
 * onConfigChanged, which runs on each configuration broadcast.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

/**
 * Banner的基类
 */
public abstract class BaseBanner extends FrameLayout {

    /**
     * Records whether configReceiver is currently registered, so repeated visibility changes never
     * register it twice or unregister it when it is not registered.
     */
    private boolean registered = false;

    /**
     * baner刷新
     */
    Handler rotateHandler = new BannerRotationHandler(this, Looper.getMainLooper());

    /**
     * 配置变化的广播
     */
    protected ConfigChangeReceiver configReceiver;

    /**
     * 轮播间隔（毫秒）
     */
    public long bannerInterval;

    public BaseBanner(Context context) {
        this(context, null);
    }

    /**
     * The value is in milliseconds and takes effect when the next tick reschedules; a tick already
     * pending keeps its old delay.
     */
    public void setBannerInterval(int bannerInterval) {
        this.bannerInterval = bannerInterval;
    }

    /**
     * 承载banner视图的容器
     */
    public ViewSwitcher switcher;

    public BaseBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        switcher = new ViewSwitcher(context);
        // The default is 5000 ms between rotation ticks.
        bannerInterval = 5000;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        addView(switcher, params);
        //添加完视图
        super.onAttachedToWindow();
        attached = true;
        //set visible is false
        setVisibility(GONE);
    }

    public abstract void rotate();

    protected abstract void onConfigChanged();


    /**
     * Removing the pending message ends the loop, because each tick only schedules its own
     * successor.
     */
    public void stopRotation() {
        rotateHandler.removeMessages(BannerRotationHandler.ROTATE_MESSAGE);
    }

    /**
     * An immediate tick is sent only if none is pending, so repeated calls never start a second
     * chain. The first rotate runs at once, and later ones follow every bannerInterval.
     */
    public void startRotation() {
        if (!rotateHandler.hasMessages(BannerRotationHandler.ROTATE_MESSAGE)) {
            rotateHandler.sendEmptyMessage(BannerRotationHandler.ROTATE_MESSAGE);
        }
    }

    private boolean attached = false;

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // VISIBLE registers the receiver and starts rotation; INVISIBLE or GONE stops rotation and
        // unregisters the receiver.
        if (visibility == View.VISIBLE) {
            registerConfigReceiver(getContext());
            if (attached) {
                attached = false;
            }
            startRotation();
        } else {
            stopRotation();
            unregisterConfigReceiver(getContext());
        }
    }


    /**
     * The receiver object is created once and reused. A registration failure is swallowed and
     * leaves registered false, so the next visible event tries again.
     */
    private synchronized void registerConfigReceiver(Context context) {
        if (configReceiver == null) {
            configReceiver = new ConfigChangeReceiver(this);
        }
        try {
            if (!registered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                context.registerReceiver(configReceiver, intentFilter);
                registered = true;
            }
        } catch (Exception e) {
            // 注册失败时忽略
        }
    }

    /**
     * Unregisters only when registered and keeps the receiver object, so a later registration
     * reuses it.
     */
    private synchronized void unregisterConfigReceiver(Context context) {
        if (configReceiver != null) {
            if (registered) {
                context.unregisterReceiver(configReceiver);
                registered = false;
            }
        }
    }


}
