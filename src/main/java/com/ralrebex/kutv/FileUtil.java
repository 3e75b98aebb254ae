/*
 * Downloads a URL into a kutv folder on external storage, then opens the saved file with the
 * package installer. downloadInstall blocks on network and disk while reporting to the Handler:
 * 2001 with the content length, 2002 with the running byte count after each chunk, and 2000 with
 * the File under intent_name_download_file, ready for openFile.
 */
package com.ralrebex.kutv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtil {

	public static void downloadInstall(String url, Handler handler) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = connection.getInputStream();
		handler.obtainMessage(2001, connection.getContentLength(), 0).sendToTarget();
		File dir = new File(Environment.getExternalStorageDirectory() + "/kutv/");
		dir.mkdirs();
		// Named after the URL's last path segment, so an earlier file of that name is overwritten.
		File file = new File(dir, Uri.parse(url).getLastPathSegment());
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int written = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				written += count;
				handler.obtainMessage(2002, written, 0).sendToTarget();
			}
		} finally {
			// On a failure the streams still close and the exception propagates, so 2000 is never
			// sent.
			out.close();
			in.close();
			connection.disconnect();
		}
		Message msg = handler.obtainMessage(2000);
		msg.getData().putSerializable("intent_name_download_file", file);
		msg.sendToTarget();
	}

	public static void openFile(File file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
