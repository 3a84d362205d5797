/*
 * Shows short centred toasts through one lazily created process-wide instance. A single Toast
 * object is reused, and later calls only replace its text before showing it again.
 */
package com.baidu.ops.appunion.sdk.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastManager
{

    /**
     * Extra vertical offset added to the toast's default y offset. At 0 the default position is
     * kept.
     */
    private static int yOffset = 0;

    private Context context;

    private static ToastManager instance = null;
    private Toast toast;
    private Toast previousToast;

    private ToastManager(Context context)
    {
        this.context = context;
    }

    /**
     * The context from the first call is the one every later toast is built with.
     */
    public static ToastManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ToastManager(context);
        }
        return instance;
    }

    public void show(Context context, String text)
    {
        if (toast == null)
        {
            toast = Toast.makeText(this.context, text, Toast.LENGTH_SHORT);
            int xOffset = toast.getXOffset();
            int yOffset = toast.getYOffset() + ToastManager.yOffset;
            toast.setGravity(Gravity.CENTER, xOffset, yOffset);
        }
        else
        {
            toast.setText(text);
        }
        if (previousToast != null)
        {
            previousToast.cancel();
        }
        toast.show();
    }

}
