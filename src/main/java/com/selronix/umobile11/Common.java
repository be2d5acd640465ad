/*
 * Posts to a URL on a new background thread: the caller's Body writes the request bytes, and any
 * IOException is only logged, so callers get neither a result nor an error.
 */
package com.selronix.umobile11;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Common {
	public static String DEVICE_ID;

	public interface Body { void write(OutputStream out) throws IOException; }

	public static void post(String url, String content_type, Body body) {
		new Thread(() -> {
			try {
				URLConnection connection = new URL(url).openConnection();
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", content_type);
				body.write(connection.getOutputStream());
				// Asking for the response is what completes the exchange with the server; its
				// content is dropped unread.
				connection.getInputStream().close();
			} catch (IOException e) {
				Log.e("mylog", url, e);
			}
		}).start();
	}
}
