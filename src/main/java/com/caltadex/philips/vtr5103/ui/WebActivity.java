/*
 * Shows a web page whose address and title come from the "url" and "title" extras of the starting
 * intent. The WebView is set up for wide pages, zoom, JavaScript and DOM storage. Cache mode is
 * chosen from connectivity at creation: normal loading when online, cache only when offline. Links
 * with a scheme other than http or https go to the system as ACTION_VIEW intents, while http(s)
 * links load in the same WebView. One of two WebViewClients is picked by device brand; both cancel
 * every SSL error. A chrome client drives the progress bar.
 */
package com.caltadex.philips.vtr5103.ui;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.utils.Tool;

public class WebActivity extends BaseActivity {

    WebView mWebView;
    ImageView mIvBack;
    TextView title_tv;
    ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Fills mWebView, mIvBack, title_tv and bar; every later line in onCreate relies on these
        // fields being non-null.
        ButterKnife.bind(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setDisplayZoomControls(false);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setUseWideViewPort(true);//自适应屏幕
        mWebSettings.setLoadWithOverviewMode(true);
        // Connectivity is checked once here, so a network that drops or returns later does not
        // change the cache mode.
        if (Tool.isNetworkConnected(this)) {//网络可用
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {//网络不可用
            Log.e(TAG, "onCreate: 离线加载");
            // With LOAD_CACHE_ONLY, pages that were never cached cannot load at all while offline.
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        // WebView加载https和http混合模式的html页面
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, lets https pages load http subresources.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebSettings.setLoadWithOverviewMode(true);
        title = getIntent().getStringExtra("title");
        title_tv.setText(title);
        // A missing "url" extra leaves url null, and that null value is what gets passed to
        // loadUrl.
        url = getIntent().getStringExtra("url");
        mWebView.loadUrl(url);
        String deviceBrand = getDeviceBrand();
        // The brand must equal "HUAWEI" exactly. Any other value, including a different case,
        // takes the else branch.
        if (!TextUtils.isEmpty(deviceBrand) && deviceBrand.equals("HUAWEI")) {
            mWebView.setWebViewClient(mWebViewClientHw);
            stime = System.currentTimeMillis();
        } else {
            stime = System.currentTimeMillis();
            mWebView.setWebViewClient(mWebViewClient);
        }
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. Any other value, such as 40, shows the bar and sets
                // its progress to 40.
                if (newProgress == 100) {
                    bar.setVisibility(View.GONE);
                } else {
                    bar.setVisibility(View.VISIBLE);
                    bar.setProgress(newProgress);
                }
            }
        });
    }

    boolean isSplash = false;
    long stime;
    String url;
    String title;
    public void onViewClicked() {
        finish();
    }
    //定义一个mWebViewClient对象
    WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The url field is overwritten with each followed link, so it no longer holds
                    // the intent's address after navigation.
                    url = request.getUrl().toString();
                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);//这个和下面那个方法都是在打开一个什么协议或者调用系统别的东西
                        return true;
                    }
                    view.loadUrl(url);
                    return false;
                } else {
                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);//这个和下面那个方法都是在打开一个什么协议或者调用系统别的东西
                        return true;
                    }
                    url = request.toString();
                    view.loadUrl(url);
                    return false;
                }
            }catch (Exception e){
                // startActivity throws ActivityNotFoundException when no app handles the scheme.
                // That exception is swallowed here, and true is returned below.
                e.fillInStackTrace();
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes any page with a certificate error fail to load instead of
            // proceeding.
            handler.cancel();// 不接受证书
        }

    };
    WebViewClient mWebViewClientHw = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);//这个和下面那个方法都是在打开一个什么协议或者调用系统别的东西
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();// 不接受证书
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources. It runs after super.onDestroy, and mWebView must still
        // be set at this point.
        mWebView.destroy();
    }

    /**
     * 获取设备厂商
     */
    public String getDeviceBrand() {
        // Build.BRAND is the device's reported brand string, which the check in onCreate compares
        // against.
        return Build.BRAND;
    }
}
