package com.gartetor.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an APK bundled in the assets, or opens its download page.
 */
public class ApkInstaller {

	/** Copies the asset to the cache and asks the system to install it; false when there is no such asset. */
	public static boolean installFromAssets(Context context, String assetName) {
		File apk = new File(context.getExternalCacheDir(), assetName);
		try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(apk)) {
			in.transferTo(out);
		} catch (IOException e) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}

	public static void openDownloadWeb(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
