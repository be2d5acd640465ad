/*
 * Robolectric tests that drive MainActivity through the main layer's JavaScript bridge and check
 * what each call loads, shows, hides, opens or posts. Before each test the local ShopServer starts
 * and becomes the HTTP proxy, the Android id is fixed to d1, and a new activity is built. Posted
 * bodies are read back from the server's map with polling, because posts run on background
 * threads.
 */
package com.selronix.umobile11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.content.*;
import android.location.*;
import android.net.*;
import android.view.View;
import android.webkit.WebView;
import com.selronix.umobile11.util.WebViewInterface;
import java.io.ByteArrayInputStream;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity app;
	WebViewInterface bridge;

	@Before
	public void start() throws Exception {
		ShopServer.start();
		// Fixes the device id, so every posted body and admin URL below carries "d1".
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "d1");
		app = Robolectric.setupActivity(MainActivity.class);
		bridge = (WebViewInterface) shadowOf(app.var_webview_main).getJavascriptInterface("umobile11");
	}

	/**
	 * Checks the full URL on the shop host and that the layer is visible.
	 */
	static void loaded(String path, WebView layer) {
		assertEquals("http://m.shopapp.example" + path, shadowOf(layer).getLastLoadedUrl());
		assertTrue(shown(layer));
	}

	/**
	 * 0 is View.VISIBLE.
	 */
	static boolean shown(View view) { return view.getVisibility() == 0; }

	static String received(String key) throws Exception {
		// Waits up to 99 × 50 ms, about five seconds, and returns null if nothing came. remove
		// clears the key, so a later wait for the same key sees only a new post.
		for (int i = 0; i < 99 && !ShopServer.stored.containsKey(key); i++) Thread.sleep(50);
		return ShopServer.stored.remove(key);
	}

	@Test
	public void layersLoadShowAndHide() {
		loaded("/", app.var_webview_main);
		assertTrue(shown(app.intro) && !shown(app.var_webview_bottom));
		bridge.APP_intro_close();
		bridge.APP_inweb_url("var_webview_right1_page", "/b");
		loaded("/b", app.var_webview_right1_page);
		bridge.APP_popup_window("/d");
		loaded("/d", app.var_webview_popup);
		bridge.APP_login();
		loaded("/member/login.php", app.var_webview_login);
		bridge.push_log();
		bridge.APP_submenu_hide("APP_RIGHT1_PAGE");
		bridge.APP_popup_close();
		// After these calls only the push log layer may still be visible.
		assertTrue(shown(app.var_webview_push_log) && !(shown(app.intro) || shown(app.var_webview_login) || shown(app.var_webview_right1_page) || shown(app.var_webview_popup)));
		bridge.gotoUrl("/a");
		loaded("/a", app.var_webview_main);
		bridge.gotoHome();
		loaded("/", app.var_webview_main);
		bridge.APP_home();
		assertFalse(shown(app.var_webview_push_log));
		bridge.refresh();
		bridge.APP_page_all_reload();
		bridge.navigationRefresh();
		// APP_page_all_reload reloads each layer once, so refresh and navigationRefresh together
		// must add exactly one more reload to both main and bottom.
		assertEquals(2, shadowOf(app.var_webview_main).getReloadInvocations());
		assertEquals(2, shadowOf(app.var_webview_bottom).getReloadInvocations());
		bridge.APP_cache_del();
		assertTrue(shadowOf(app.var_webview_main).wasClearCacheCalled());
	}

	@Test
	public void backFinishAndConfirmedCloseEndTheApp() throws Exception {
		bridge.back();
		assertTrue(app.isFinishing());
		// Builds a new activity, since the previous one is already finishing.
		start();
		bridge.finish();
		assertTrue(app.isFinishing());
		start();
		// Button -2 is negative and -1 is positive: cancelling first must leave the app running,
		// and only confirming ends it.
		for (int button = -2; button < 0; button++) {
			assertFalse(app.isFinishing());
			bridge.app_close();
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertTrue(app.isFinishing());
	}

	@Test
	public void deviceDetailsAndBrowser() {
		assertEquals("", bridge.getEmail());
		shadowOf(AccountManager.get(app)).addAccount(new Account("n", "n"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("g@gmail.com", "g"));
		assertEquals("g@gmail.com", bridge.getEmail());
		bridge.APP_toast(0, "hi");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		bridge.approval_exec("c", "7");
		bridge.APP_default_browser("/a");
		bridge.APP_minishop_admin();
		// getNextStartedActivity takes the newest start first, so the URLs are listed in reverse
		// call order.
		for (String url : new String[] {"https://m.shopapp.example/admin_om/?app_auto_login_yn=1&deviceuid=d1", "http://m.shopapp.example/a",
				"http://m.shopapp.example/credite_card/APP_approval_step2.php?solution_type=c&tmp_jumun_idx=7"})
			assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void mapsAndLocation() {
		bridge.APP_map_address();
		loaded("/app/map.php?mode=view", app.var_mMap);
		bridge.APP_map_view("var_webview_right2_page", "3", "4", "5");
		loaded("/app/map.php?mode=view&map_x=3.0&map_y=4.0&zoom=5", app.var_webview_right2_page);
		bridge.APP_map_select_form("a b", "1", "2");
		loaded("/app/map.php?mode=select&addr_str=a%20b&map_x=1&map_y=2", app.var_mMap);
		bridge.APP_umobile11_vicinity_shop("&");
		loaded("/app/map.php?mode=shop&get_info=%26", app.var_mMap);
		// No GPS fix yet, so the address " is passed as a quoted string; a fix at 0,0 then gives
		// f(0.0,0.0).
		bridge.APP_my_gps_search("\"", "f");
		assertEquals("f(\"\\\"\")", shadowOf(app.var_webview_main).getLastEvaluatedJavascript());
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", new Location("gps"));
		bridge.APP_my_gps_search("", "f");
		assertEquals("f(0.0,0.0)", shadowOf(app.var_webview_main).getLastEvaluatedJavascript());
	}

	@Test
	public void imagesArePickedAndUploaded() throws Exception {
		bridge.img_upload_form("true", "p");
		Intent picker = shadowOf(app).getNextStartedActivity(), picked = new Intent();
		assertTrue(picker.getType().equals("image/*") && picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		// Two URIs in ClipData take keep's multiple-pick branch; each stream holds the URI's own
		// text, so the server's stored values show which file went where.
		picked.setClipData(ClipData.newRawUri(null, Uri.parse("1")));
		picked.getClipData().addItem(new ClipData.Item(Uri.parse("2")));
		for (String image : new String[] {"1", "2"})
			shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(image), new ByteArrayInputStream(image.getBytes()));
		// -1 is RESULT_OK.
		shadowOf(app).receiveResult(picker, -1, picked);
		bridge.img_upload_send("{}");
		// The server keys file parts by file name (p_0, p_1) and the JSON part by its field name.
		assertEquals("2", received("p_1"));
		assertEquals("1{}", received("p_0") + received("json_data"));
	}

	@Test
	public void deviceRegistersOnlyWithNetwork() throws Exception {
		shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("010");
		bridge.deviceRegister("true");
		// Registration bodies are stored under their deviceuid.
		assertEquals("deviceuid=d1&phone=010&sw=true", received("d1"));
		bridge.APP_inweb_url("var_webview_bottom", "/a");
		// Must reload the bottom layer's start page and post again with sw=false.
		bridge.resurrection();
		loaded("/app/bottom.php", app.var_webview_bottom);
		assertEquals("deviceuid=d1&phone=010&sw=false", received("d1"));
		// With no active network, deviceRegister must show the disconnect message and post
		// nothing, so the wait ends in null.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		bridge.deviceRegister("true");
		assertEquals(app.getString(R.string.error_networkDisconnect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(received("d1"));
	}
}
