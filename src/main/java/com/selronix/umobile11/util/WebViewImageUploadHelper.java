/*
 * Lets a web page pick images with the system chooser and then upload them as multipart form data.
 * open stores the file name prefix and starts the chooser; the activity passes the result to keep,
 * which stores the chosen URIs; send later posts them together with a JSON field. One shared
 * instance holds this state between the three calls, so they must come in that order and the
 * Activity last given to getInstance must still be the current one.
 */
package com.selronix.umobile11.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.selronix.umobile11.Common;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WebViewImageUploadHelper {
	public static final int REQUEST_IMAGE = 3001;
	private static final WebViewImageUploadHelper instance = new WebViewImageUploadHelper();
	private Activity mContext;
	private String mTmpFileName;
	private final List<Uri> mImages = new ArrayList<>();

	/**
	 * Each call replaces the stored Activity that the chooser and content reads use.
	 */
	public static WebViewImageUploadHelper getInstance(Activity context, WebView appView) {
		instance.mContext = context;
		return instance;
	}

	public void open(String fn_is_multiple, String fn_tmp_file_name) {
		mTmpFileName = fn_tmp_file_name;
		mContext.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
				.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, "true".equals(fn_is_multiple)), REQUEST_IMAGE);
	}

	public void keep(Intent data) {
		ClipData clip = data.getClipData();
		mImages.clear();
		// A single pick comes in getData and a multiple pick in ClipData; the list is cleared
		// first, so each result replaces the earlier picks.
		if (clip == null) mImages.add(data.getData());
		else for (int i = 0; i < clip.getItemCount(); i++) mImages.add(clip.getItemAt(i).getUri());
	}

	public void send(String json_data) {
		// The nanoTime suffix makes the boundary hard to find inside the data. Each part starts
		// with CRLF, which also ends the previous part's content.
		String boundary = "umobile11" + System.nanoTime(), part = "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=";
		Common.post("http://m.shopapp.example" + "/app/img_upload.php", "multipart/form-data; boundary=" + boundary, out -> {
			out.write((part + "\"json_data\"\r\n\r\n" + json_data).getBytes());
			for (int i = 0; i < mImages.size(); i++) {
				// Files are named prefix_index, so prefix "p" with two images gives p_0 and p_1.
				out.write((part + "\"upload_file[]\"; filename=\"" + mTmpFileName + "_" + i + "\"\r\n\r\n").getBytes());
				try (InputStream in = mContext.getContentResolver().openInputStream(mImages.get(i))) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				}
			}
			// Closing delimiter; without it the multipart body is not terminated.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes());
		});
	}
}
