/*
 * Full-screen activity that shows the URL from the intent extra url in a WebView, below a white 50
 * dp title bar holding a back image. On create, and whenever a retry tap finds a connection, the
 * web view is added to the vertical root layout and loaded. With no connection, a locally built
 * error panel is added instead, and tapping it retries. The errorShown flag records that the panel
 * was attached, so a later load removes it first. Back presses are reported through ParamManager
 * before closing, while the title-bar image just closes.
 */
package com.baidu.ops.appunion.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.ops.appunion.sdk.stats.ParamManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WebActivity extends Activity {
    WebView webView;
    Context context;
    /**
     * Target page, read once from the intent extra url in onCreate; it is null if the extra is
     * absent.
     */
    String url;
    LinearLayout rootLayout;
    /**
     * Set once showErrorView attaches the error panel; loadWebPage reads it to detach the panel
     * before adding the web view.
     */
    boolean errorShown;
    /**
     * A single panel reused for every error display; showErrorView clears and rebuilds its
     * children each time.
     */
    private RelativeLayout errorLayout;
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android only accepts window features requested
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        webView = new WebView(this);
        errorLayout = new RelativeLayout(this);
        url = getIntent().getStringExtra("url");

        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout titleBar = new RelativeLayout(this);

        ImageView returnBtn = new ImageView(this);
        returnBtn.setClickable(true);
        returnBtn.setOnClickListener(new WebActivityCloseListener(this));
        returnBtn.setId(110);
        try {
            // The back image comes from the app's assets; if it cannot be opened, the button has
            // no image but still closes the activity.
            InputStream backImage = getAssets().open("back.png");
            returnBtn.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeStream(backImage)));
            backImage.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        RelativeLayout.LayoutParams titleBtnParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        titleBtnParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleBtnParam.addRule(RelativeLayout.CENTER_VERTICAL);
        titleBtnParam.setMargins(dipToPx(this, 10), dipToPx(this, 10),0, dipToPx(this, 10));
        returnBtn.setLayoutParams(titleBtnParam);
        
        titleBar.addView(returnBtn);
        
        titleBar.setBackgroundColor(Color.argb(255, 255, 255, 255));
        // The title bar is added first, so it sits above whichever of the web view or error panel
        // the vertical layout receives later.
        rootLayout.addView(titleBar,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,dipToPx(this, 50)));
        setContentView(rootLayout);
        loadContent();
    }

    void loadContent(){
        // With no connected network the error panel is attached at once and no load is attempted.
        if (isNetworkAvailable(this)) {
            loadWebPage();
        } else {
            showErrorView(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the panel for the new screen shape without attaching it again; with addNow
        // false, the view hierarchy and errorShown stay as they are.
        showErrorView(false);
    }

    @SuppressWarnings("deprecation")
    boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        } else {
            // Returns true as soon as any network of any type reports connected, and false when
            // none do or the connectivity service is unavailable.
            NetworkInfo[] networkInfos = manager.getAllNetworkInfo();
            for (NetworkInfo networkInfo : networkInfos) {
                if (networkInfo != null && networkInfo.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public void onBackPressed(){
        ParamManager paramManager = ParamManager.getInstance(this);
        // Back is reported as a list-return event before finishing; the title-bar image closes
        // without this report.
        paramManager.report(3, "back_list", "", "", -1);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    final void loadWebPage() {
        // Detaches the error panel first so it and the web view are not shown together.
        if (errorShown) {
            rootLayout.removeView(errorLayout);
        }
        rootLayout.addView(webView, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript is enabled before loadUrl so scripts run on the first page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // Exposes this activity to page scripts under the name bd_ops_bt, registered only on
        // JELLY_BEAN_MR1 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(this, "bd_ops_bt");
        }
        webView.setWebViewClient(new WebActivityWebViewClient(this));
    }

    public static int dipToPx(Context context, float dipValue) {
        // Rounds to the nearest pixel by adding 0.5 and truncating: density 1.5 and 9 dp give 13.5
        // + 0.5 = 14, and density 2 and 10 dp give 20.5, truncated to 20.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public static void highlightText(Spannable text, String tokens) {
        try {
            // tokens is a regular expression matched case-insensitively; an invalid pattern is
            // printed and the text is left unchanged.
            Pattern tokenpat = Pattern.compile(tokens, Pattern.CASE_INSENSITIVE);
            Matcher tokenMatcher = tokenpat.matcher(text);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(6,153,246));
            while (tokenMatcher.find()) {
                text.setSpan(colorSpan, tokenMatcher.start(),tokenMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (PatternSyntaxException pse) {
            pse.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    protected void showErrorView(boolean addNow) {
        // Children are cleared first, so repeated calls such as after a rotation do not pile up
        // icons and labels.
        errorLayout.removeAllViews();
        ImageView iconView = new ImageView(this);
        iconView.setId(121);
        try {
            InputStream errorImage = getAssets().open("error.png");
            iconView.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeStream(errorImage)));
            errorImage.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LinearLayout.LayoutParams errorLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        errorLayout.setLayoutParams(errorLayoutParams);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        RelativeLayout.LayoutParams imgParam;
        // Portrait means height greater than width; a square display gets the landscape sizes.
        if (height > width) {
            // Portrait uses a 158 by 120 dp icon with a 148 dp top margin; landscape uses 128 by
            // 90 dp and 70 dp.
            imgParam = new RelativeLayout.LayoutParams(dipToPx(this, 158), dipToPx(this, 120));
            imgParam.setMargins(0, dipToPx(this, 148), 0, 0);
        }else{
            imgParam = new RelativeLayout.LayoutParams(dipToPx(this, 128), dipToPx(this, 90));
            imgParam.setMargins(0, dipToPx(this, 70), 0, 0);
        }
        imgParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        errorLayout.addView(iconView, imgParam);
        
        TextView errorText = new TextView(this);
        errorText.setTextColor(Color.rgb(102, 102, 102));
        // The size is given in pixels from a dp conversion, so 9 dp at density 2 yields 18 px and
        // ignores the user's font scale.
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dipToPx(this, 9));
        SpannableString spanText = new SpannableString("网络异常，点击屏幕刷新");
        // Colours the tap-the-screen phrase blue inside the network-error message.
        highlightText(spanText,"点击屏幕");
        errorText.setText(spanText);
        RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textParam.addRule(RelativeLayout.CENTER_VERTICAL);
        // Places the text under the icon, which is why the icon was given id 121 above.
        textParam.addRule(RelativeLayout.BELOW, 121);
        if (height > width) {
            textParam.setMargins(0, dipToPx(this, 72), 0, 0);
        }else{
            textParam.setMargins(0, dipToPx(this, 36), 0, 0);
        }
        errorLayout.addView(errorText, textParam);

        errorLayout.setBackgroundColor(Color.rgb(245,245,245));

        // Attaches the panel only when asked; a rebuild-only call leaves it wherever it already
        // is.
        if (addNow) {
            rootLayout.addView(errorLayout);
            errorShown = true;
        }
        errorLayout.setClickable(true);
        // Tapping anywhere on the panel retries the load if a network is now connected.
        errorLayout.setOnClickListener(new WebActivityRetryListener(this));
    }
}
