/*
 * Exposes Android functions to page JavaScript through a WebView bridge, so that script can read
 * device data, show toasts, start image uploads, open links and show or hide the app's overlay web
 * views. Almost every method casts the static MainActivity.mContext to MainActivity and forwards
 * to it, so these calls depend on that activity being set. A few methods act on the Activity given
 * to the constructor instead, such as back, finish, the toasts and the external-browser intents.
 * Paths that start with "/" get the site's fixed host in front before they are loaded or opened.
 */
package com.selronix.umobile11.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.selronix.umobile11.Common;
import com.selronix.umobile11.MainActivity;
import com.selronix.umobile11.R;

import java.io.File;

public class WebViewInterface {
	private WebView mAppView;
	private Activity mContext;
	private TelephonyManager mTelephonyManager;
	/**
	 * Set only by the three-argument constructor, so it is null when the two-argument one is used.
	 */
	private Intent mIntent;
	private int mSelectedIndex;
	/**
	 * Handed back to the page as it stands by getSttTargetId.
	 */
	private String mSttTargetId;

    public static final int REQUEST_SETTING = 2001;
    
    public static final int GOOGLE_STT = 1001;

    /**
     * The TelephonyManager is looked up once here and reused by every later getPhoneNumber call.
     */
    public WebViewInterface(Activity context, WebView appView) {
		mAppView = appView;
		mContext = context;
		mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public WebViewInterface(Activity context, WebView appView, Intent intent) {
		mAppView = appView;
		mContext = context;
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mIntent = intent;
	}

	@JavascriptInterface
	public void back() {
		// JavascriptInterface methods run on a WebView background thread, so the back action is
		// posted to the UI thread.
		mContext.runOnUiThread(mContext::onBackPressed);
	}

	@JavascriptInterface
	public void finish() {
		mContext.finish();
	}

	@JavascriptInterface
	public String getPhoneNumber() {
   		String sPhoneNumber = mTelephonyManager.getLine1Number();
		// getLine1Number can return null, so it becomes an empty string and the page always
		// receives a string.
		if(sPhoneNumber == null) sPhoneNumber = "";
    	return sPhoneNumber;
	}

	@JavascriptInterface
	public void APP_toast( int display_time , String str ){
		// Only a display_time of 0 picks the long toast; any other value, such as 1 or -1, picks
		// the short one.
		if(display_time==0) Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
		else			 Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public String getSttTargetId(){
		return mSttTargetId;
	}

	@JavascriptInterface
	public String getEmail() {
		String
				RULE_EMAIL = "([_0-9a-zA-Z-]+[_a-z0-9-.]{1,})@([a-z0-9-]{2,}.[a-z0-9]{1,}.[a-z0-9]{1,})*";
		AccountManager accountManager = AccountManager.get(mContext);
		Account[] account = accountManager.getAccounts();
		String result_check_id = null;
		String result_gmail = null;
		String result_daum = null;
		String result_hanmail = null;
		String result_naver = null;
		for (Account c : account) {
			if (c.name.contains("gmail") && result_gmail == null) {
				result_gmail = c.name;
			}
			if (c.name.contains("daum") && result_daum == null) {
				result_daum = c.name;
			}
			if (c.name.contains("hanmail") && result_hanmail == null) {
				result_hanmail = c.name;
			}
			if (c.name.contains("naver") && result_naver == null) {
				result_naver = c.name;
			}
		}
		if (result_gmail != null) {
			result_check_id = result_gmail;
		} else if (result_daum != null) {
			result_check_id = result_daum;
		} else if (result_hanmail != null) {
			result_check_id = result_hanmail;
		} else if (result_naver != null) {
			result_check_id = result_naver;
		} else if (account.length > 0 && account[0].name.matches(RULE_EMAIL)) {
			result_check_id = account[0].name;
		} else {
			result_check_id = "";
		}
		return result_check_id;
	}

	@JavascriptInterface
	public Uri img_upload_form(String fn_is_multiple, String fn_tmp_file_name) {

		// The upload picker is run by the helper's shared instance, and the method always returns
		// null to the script.
		WebViewImageUploadHelper.getInstance(mContext, mAppView).open(fn_is_multiple, fn_tmp_file_name);
		return null;
	}

	@JavascriptInterface
	public File img_upload_send(String json_data) {
		// Sending is also left to the helper, and null is always returned.
		WebViewImageUploadHelper.getInstance(mContext, mAppView).send(json_data);
		return null;
	}

	/**
	 * Does the same forwarding as APP_gotoUrl.
	 */
	@JavascriptInterface
	public void gotoUrl(String url) {
		((MainActivity)MainActivity.mContext).APP_gotoUrl(url);
	}

	@JavascriptInterface
	public void APP_gotoUrl(String url) {
		((MainActivity)MainActivity.mContext).APP_gotoUrl(url);
	}

	/**
	 * Hides the login, bottom, left and right layers first, so that only the push-log layer is
	 * left showing.
	 */
	@JavascriptInterface
	public void push_log() {
		((MainActivity)MainActivity.mContext).var_webview_login.hide();
		((MainActivity)MainActivity.mContext).var_webview_bottom.hide();
		((MainActivity)MainActivity.mContext).var_webview_left.hide();
		((MainActivity)MainActivity.mContext).var_webview_right.hide();
		((MainActivity)MainActivity.mContext).var_webview_push_log.show();
		
		Log.d("mylog","푸시로그 레이어 show()");
	}

	@JavascriptInterface
	public void APP_page_all_reload() {
		((MainActivity)MainActivity.mContext).APP_page_all_reload();
	}

	@JavascriptInterface
	public void APP_login() {
		((MainActivity)MainActivity.mContext).APP_login();
	}

	@JavascriptInterface
	public void APP_inweb_url(String variable_name,String fn_url) {
		((MainActivity)MainActivity.mContext).APP_inweb_url(variable_name,fn_url);
	}

	@JavascriptInterface
	public void APP_outweb_url(String variable_name,String fn_url) {
		((MainActivity)MainActivity.mContext).APP_outweb_url(variable_name,fn_url);
	}

	@JavascriptInterface
	public void APP_map_view(String variable_name,String str_map_x,
			String str_map_y, String zoom) {
		// Non-numeric text throws NumberFormatException here, before anything reaches
		// MainActivity, and the exception goes back to the bridge call.
		double map_x = Double.parseDouble(str_map_x);
		double map_y = Double.parseDouble(str_map_y);
		int zoom_int = Integer.parseInt(zoom);
		((MainActivity)MainActivity.mContext).APP_map_view(variable_name,map_x,map_y,zoom_int);
	}

	@JavascriptInterface
	public void APP_map_select_form(String fn_addr_str,String fn_map_x,String fn_map_y) {
		((MainActivity)MainActivity.mContext).APP_map_select_form(fn_addr_str,fn_map_x,fn_map_y);
	}

	@JavascriptInterface
	public void APP_umobile11_vicinity_shop(String get_info) {
		((MainActivity)MainActivity.mContext).APP_umobile11_vicinity_shop(get_info);
	}

	@JavascriptInterface
	public void approval_exec(String solution_type,String tmp_jumun_idx) {
		// Both arguments are joined into the query string as given, and the page is opened by
		// whatever app handles ACTION_VIEW, not inside the WebView.
		Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://m.shopapp.example" + "/credite_card/APP_approval_step2.php?solution_type="+solution_type+"&tmp_jumun_idx="+tmp_jumun_idx));
		mContext.startActivity(myIntent);
	}

	@JavascriptInterface
	public void APP_map_address() {
		((MainActivity)MainActivity.mContext).var_mMap.show("view");
	}

	/**
	 * Rebuilds the home address from the fixed host plus the activity's app_main_url, loads it
	 * into the main view and closes the bottom menu.
	 */
	@JavascriptInterface
	public void gotoHome() {
		((MainActivity)MainActivity.mContext).var_webview_main.go_url("http://m.shopapp.example" + ((MainActivity)MainActivity.mContext).app_main_url);
		((MainActivity)MainActivity.mContext).var_webview_bottom.hide();
	}

	@JavascriptInterface
	public void APP_home() {
		((MainActivity)MainActivity.mContext).APP_home();
	}

	@JavascriptInterface
	public void APP_popup_window(String popup_url) {
		// A relative path such as "/a.php" gets the host in front; full URLs are used unchanged.
		if(popup_url.startsWith("/")) popup_url = "http://m.shopapp.example" + popup_url;
		((MainActivity)MainActivity.mContext).var_webview_popup.go_url(popup_url);
		((MainActivity)MainActivity.mContext).var_webview_popup.show();
	}

	@JavascriptInterface
	public void APP_submenu_hide(String fn_subview_name) {
		// Each name hides one overlay, and unknown names do nothing. A null name throws when
		// equals is called on it.
		if(fn_subview_name.equals("APP_POPUP_WINDOW")) {
			((MainActivity)MainActivity.mContext).var_webview_popup.hide();
		} else if(fn_subview_name.equals("APP_BOTTOM_MENU")) {
			((MainActivity)MainActivity.mContext).var_webview_bottom.hide();
		} else if(fn_subview_name.equals("APP_LEFT_MENU")) {
			((MainActivity)MainActivity.mContext).var_webview_left.hide();
		} else if(fn_subview_name.equals("APP_RIGHT_MENU")) {
			((MainActivity)MainActivity.mContext).var_webview_right.hide();
		} else if(fn_subview_name.equals("APP_RIGHT1_PAGE")) {
			((MainActivity)MainActivity.mContext).var_webview_right1_page.hide();
		} else if(fn_subview_name.equals("APP_RIGHT2_PAGE")) {
			((MainActivity)MainActivity.mContext).var_webview_right2_page.hide();
		} else if(fn_subview_name.equals("APP_RIGHT3_PAGE")) {
			((MainActivity)MainActivity.mContext).var_webview_right3_page.hide();
		} else if(fn_subview_name.equals("APP_RIGHT4_PAGE")) {
			((MainActivity)MainActivity.mContext).var_webview_right4_page.hide();
		} else if(fn_subview_name.equals("APP_OUTSITE_PAGE")) {
			((MainActivity)MainActivity.mContext).var_webview_outsite_page.hide();
		} else if(fn_subview_name.equals("APP_LOGIN")) {
			((MainActivity)MainActivity.mContext).var_webview_login.hide();
		}
	}

	@JavascriptInterface
	public void APP_my_gps_search(String str_last_addr_str, String javascript_fn_name) {
		((MainActivity)MainActivity.mContext).APP_my_gps_search(str_last_addr_str,javascript_fn_name);
	}

	@JavascriptInterface
	public void APP_cache_del() {
		((MainActivity)MainActivity.mContext).APP_cache_del();
	}

	@JavascriptInterface
	public void APP_reload() {
		((MainActivity)MainActivity.mContext).APP_reload();
	}

	@JavascriptInterface
	public void refresh() {
		// Alias that runs the same reload as APP_reload.
		this.APP_reload();
	}

	@JavascriptInterface
	public void app_close() {
		// The confirm text and button labels come from resources and follow the device locale,
		// while the fixed "Shutdown" string is passed to dialog_dual with them.
		String shutdown = mContext.getResources().getString(R.string.msg_shutdown);
		String word_confirm = mContext.getResources().getString(R.string.word_confirm);
		String word_cancel = mContext.getResources().getString(R.string.word_cancel);
		((MainActivity)MainActivity.mContext).dialog_dual(shutdown, word_confirm, word_cancel, "Shutdown", null);
	}

	@JavascriptInterface
	public void APP_default_browser(String fn_url) {
		// Same relative-path rule as APP_popup_window, but the result opens in an outside app
		// through ACTION_VIEW.
		if(fn_url.startsWith("/")) fn_url = "http://m.shopapp.example" + fn_url;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(fn_url));
		mContext.startActivity(intent);
	}

	@JavascriptInterface
	public void APP_minishop_admin() {
		// Uses https and adds Common.DEVICE_ID and app_auto_login_yn=1 to the query before the
		// browser opens it.
		String fn_url = "https://m.shopapp.example" + "/admin_om/?app_auto_login_yn=1&deviceuid="+Common.DEVICE_ID;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(fn_url));
		mContext.startActivity(intent);
	}

	@JavascriptInterface
	public void APP_popup_close() {
		((MainActivity)MainActivity.mContext).APP_popup_close();
	}

	@JavascriptInterface
	public void APP_intro_close() {
		((MainActivity)MainActivity.mContext).APP_intro_close();
	}

	@JavascriptInterface
	public void navigationRefresh() {
		((MainActivity)MainActivity.mContext).var_webview_bottom.reload();
	}

	/**
	 * Resets the app view by view: the main view goes to the home address, the bottom menu loads
	 * again, and device information is sent with false.
	 */
	@JavascriptInterface
	public void resurrection() {
		((MainActivity) MainActivity.mContext).var_webview_main.go_url("http://m.shopapp.example" + ((MainActivity) MainActivity.mContext).app_main_url);
		((MainActivity) MainActivity.mContext).var_webview_bottom.load();
		((MainActivity)MainActivity.mContext).sendDeviceInfomationToServer(false);
	}

	@JavascriptInterface
	public void deviceRegister(String str_sw) {
		// Only the exact string "true" gives true; "TRUE", "1" or null all give false.
		boolean sw = "true".equals(str_sw);
		// Connectivity is checked first, and when it is down the user sees the localized
		// disconnect message instead of a send attempt.
		if(((MainActivity)MainActivity.mContext).checkNetwork()) {
			((MainActivity)MainActivity.mContext).sendDeviceInfomationToServer(sw);
		} else {
			String networkError = mContext.getResources().getString(R.string.error_networkDisconnect);
			((MainActivity)MainActivity.mContext).dialog_single(networkError);
		}
	}
}
