/*
 * Hosts every web page of the app as a WebViewLayer stacked in one FrameLayout, and gives APP_*
 * methods that load, show, hide and reload them. onCreate builds the layers in a fixed order, each
 * hidden and already loading, so later layers draw above earlier ones; it shows only the main
 * layer and then puts the intro image above all of them. A layer is reached either through its
 * public field or by that field's name through reflection, which lets a string from a web page
 * pick the target layer.
 */
package com.selronix.umobile11;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.selronix.umobile11.util.WebViewImageUploadHelper;
import com.selronix.umobile11.util.WebViewInterface;
import com.selronix.umobile11.util.WebViewLayer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	public static Context mContext;
	public String app_main_url = "/";
	public WebViewLayer var_webview_main, var_webview_bottom, var_webview_left, var_webview_right,
			var_webview_right1_page, var_webview_right2_page, var_webview_right3_page, var_webview_right4_page,
			var_webview_outsite_page, var_webview_popup, var_webview_login, var_webview_push_log, var_mMap;
	/**
	 * Holds every layer in creation order; APP_home and APP_page_all_reload walk it, but the intro
	 * view is never in it.
	 */
	private final List<WebViewLayer> layers = new ArrayList<>();
	private FrameLayout frame;
	View intro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Read by sendDeviceInfomationToServer as the deviceuid value, so it must be set before
		// any registration is posted.
		Common.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The frame has to exist before the first layer() call, since each layer adds itself to
		// it.
		frame = new FrameLayout(this);
		var_webview_main = layer(app_main_url);
		var_webview_bottom = layer("/app/bottom.php");
		var_webview_left = layer("/app/left.php");
		var_webview_right = layer("/app/right.php");
		// A null start path gives a layer with no page until go_url is called, and load() leaves
		// it empty.
		var_webview_right1_page = layer(null);
		var_webview_right2_page = layer(null);
		var_webview_right3_page = layer(null);
		var_webview_right4_page = layer(null);
		var_webview_outsite_page = layer(null);
		var_webview_popup = layer(null);
		var_webview_login = layer("/member/login.php");
		var_webview_push_log = layer("/app/push_log.php");
		var_mMap = layer("/app/map.php");
		var_webview_main.show();
		// Added after all layers, so it covers them until APP_intro_close hides it.
		intro = new View(this);
		intro.setBackgroundResource(R.drawable.intro);
		frame.addView(intro);
		setContentView(frame);
		requestPermissions(new String[] {"android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS",
				"android.permission.ACCESS_FINE_LOCATION"}, 1);
	}

	/**
	 * Hides the new layer, starts loading its start URL, stacks it on top of the frame and records
	 * it in layers.
	 */
	private WebViewLayer layer(String start_path) {
		WebViewLayer layer = new WebViewLayer(this, start_path);
		layer.hide();
		layer.load();
		frame.addView(layer);
		layers.add(layer);
		return layer;
	}

	/**
	 * getField finds only public fields, by exact name such as "var_webview_right1_page"; an
	 * unknown name, or a field that is not a WebViewLayer, ends up as a RuntimeException.
	 */
	private WebViewLayer layer_named(String variable_name) {
		try {
			return (WebViewLayer) getClass().getField(variable_name).get(this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void APP_gotoUrl(String url) { var_webview_main.go_url(url.startsWith("/") ? "http://m.shopapp.example" + url : url); }

	/**
	 * Every layer is hidden, the main one included, and then main goes back to its start URL.
	 */
	public void APP_home() {
		for (WebViewLayer layer : layers) layer.hide();
		var_webview_main.load();
		var_webview_main.show();
	}

	public void APP_login() { var_webview_login.load(); var_webview_login.show(); }

	public void APP_inweb_url(String variable_name, String fn_url) { APP_outweb_url(variable_name, "http://m.shopapp.example" + fn_url); }

	/**
	 * Loads the page into the named layer and shows it without hiding the others, so it appears
	 * above whatever layers lie under it.
	 */
	public void APP_outweb_url(String variable_name, String fn_url) { layer_named(variable_name).go_url(fn_url); layer_named(variable_name).show(); }

	public void APP_popup_close() { var_webview_popup.hide(); }

	public void APP_intro_close() { intro.setVisibility(View.GONE); }

	public void APP_reload() { var_webview_main.reload(); }

	public void APP_page_all_reload() { layers.forEach(WebViewLayer::reload); }

	public void APP_cache_del() { var_webview_main.clearCache(true); }

	public void APP_map_view(String variable_name, double map_x, double map_y, int zoom) {
		// The coordinates go through double and int, so "3", "4", "5" become map_x=3.0, map_y=4.0,
		// zoom=5. The page is built from the map layer's start URL but opens in the named layer.
		APP_outweb_url(variable_name, var_mMap.start_url + "?mode=view&map_x=" + map_x + "&map_y=" + map_y + "&zoom=" + zoom);
	}

	public void APP_map_select_form(String fn_addr_str, String fn_map_x, String fn_map_y) {
		// show(mode) adds "?mode=" in front, so the mode string also carries the extra parameters;
		// each value is Uri-encoded, e.g. "a b" becomes "a%20b".
		var_mMap.show("select&addr_str=" + Uri.encode(fn_addr_str) + "&map_x=" + Uri.encode(fn_map_x) + "&map_y=" + Uri.encode(fn_map_y));
	}

	public void APP_umobile11_vicinity_shop(String get_info) { var_mMap.show("shop&get_info=" + Uri.encode(get_info)); }

	public void APP_my_gps_search(String str_last_addr_str, String javascript_fn_name) {
		// Only the GPS provider's last fix is used. Without one, the last address is passed as a
		// quoted JavaScript string, e.g. " becomes "\""; with a fix, two numbers "lat,lng" are
		// passed. The function name is put into the script as given.
		Location location = getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		String args = location == null ? JSONObject.quote(str_last_addr_str) : location.getLatitude() + "," + location.getLongitude();
		var_webview_main.evaluateJavascript(javascript_fn_name + "(" + args + ")", null);
	}

	public void dialog_dual(String message, String confirm, String cancel, String action, String value) {
		new AlertDialog.Builder(this).setMessage(message).setNegativeButton(cancel, null)
				.setPositiveButton(confirm, (dialog, which) -> { if ("Shutdown".equals(action)) finish(); }).show();
	}

	public void dialog_single(String message) { new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.word_confirm, null).show(); }

	/**
	 * True whenever any network is active, whether or not it can reach the server.
	 */
	public boolean checkNetwork() { return getSystemService(ConnectivityManager.class).getActiveNetwork() != null; }

	public void sendDeviceInfomationToServer(boolean sw) {
		// Sends e.g. "deviceuid=d1&phone=010&sw=true": only the phone number is encoded, and sw is
		// written as true or false.
		Common.post("http://m.shopapp.example" + "/app/device_register.php", "application/x-www-form-urlencoded",
				out -> out.write(("deviceuid=" + Common.DEVICE_ID + "&phone=" + Uri.encode(new WebViewInterface(this, var_webview_main).getPhoneNumber()) + "&sw=" + sw).getBytes()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every RESULT_OK result, whatever its request code, replaces the images kept for upload;
		// a cancelled pick leaves the earlier ones in place.
		if (resultCode == RESULT_OK) WebViewImageUploadHelper.getInstance(this, var_webview_main).keep(data);
	}
}
