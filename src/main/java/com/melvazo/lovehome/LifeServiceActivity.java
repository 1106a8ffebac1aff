/*
 * Shows the life-service web page inside a WebView, with a back image that closes the screen. The
 * page address joins BaseActivity's WEB_ROOT with the session token from getToken().
 */
package com.melvazo.lovehome;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.melvazo.lovehome.base.BaseActivity;

public class LifeServiceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_life_service);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webviwe);
		// 页面内的链接仍在本页打开
		webView.setWebViewClient(new WebViewClient());
		// The token travels as a query parameter so the page can tell who is signed in; if
		// getToken returns null, string concatenation sends the literal text null.
		webView.loadUrl(WEB_ROOT + "community/life_service?token=" + getToken());
	}
}
