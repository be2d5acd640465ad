/*
 * A WebView that runs JavaScript, starts from a path on the shop host and registers a
 * WebViewInterface as "umobile11", so its page can call into the app; show and hide only switch
 * visibility.
 */
package com.selronix.umobile11.util;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewLayer extends WebView {
	public final String start_url;

	public WebViewLayer(Activity context, String start_path) {
		super(context);
		start_url = start_path == null ? null : "http://m.shopapp.example" + start_path;
		getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link clicks inside this view instead of handing them to
		// another app.
		setWebViewClient(new WebViewClient());
		addJavascriptInterface(new WebViewInterface(context, this), "umobile11");
	}

	public void go_url(String url) { loadUrl(url); }

	public void load() { if (start_url != null) go_url(start_url); }

	public void show() { setVisibility(VISIBLE); }

	public void hide() { setVisibility(GONE); }

	public void show(String mode) { go_url(start_url + "?mode=" + mode); show(); }
}
