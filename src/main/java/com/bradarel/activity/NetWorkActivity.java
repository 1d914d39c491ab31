/*
 * Shows a help page bundled in the app's assets inside a WebView. The page is picked from the
 * saved language, and the back icon finishes the activity.
 */
package com.bradarel.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bradarel.R;
import com.bradarel.app.Preferences;

/**
 * 网络帮助页面
 */
public class NetWorkActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_network_help);
    View view = findViewById(R.id.iv_back);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    WebView webView = findViewById(R.id.web);
    init(webView);
    // This is an exact match, so any language value other than en_US, such as en_GB, loads the zh
    // page.
    if (Preferences.Basic.getLanguage(getApplicationContext()).equals("en_US")) {
      webView.loadUrl("file:///android_asset/network-en.html");
    } else {
      webView.loadUrl("file:///android_asset/network-zh.html");
    }
  }

  /**
   * A wide viewport with overview mode fits the page to the screen width, and with zoom turned off
   * and an initial scale of 100 the page stays at 100%.
   */
  private void init(WebView view) {
    WebSettings settings = view.getSettings();
    // 加载图片
    settings.setLoadsImagesAutomatically(true);
    // 将图片调整到适合WebView大小
    settings.setUseWideViewPort(true);
    // 自适应屏幕
    settings.setLoadWithOverviewMode(true);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    // 隐藏缩放控件
    settings.setDisplayZoomControls(false);
    // 禁用掉WebView的缩放功能
    settings.setSupportZoom(false);
    // 设置默认缩放级别
    view.setInitialScale(100);
    // 设置滚动条隐藏
    view.setScrollbarFadingEnabled(true);
    view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    // 开启DrawCache的使用
    view.setDrawingCacheEnabled(true);
  }
}
