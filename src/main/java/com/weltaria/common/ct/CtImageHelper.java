/*
 * Shows the image named by a data field in an ImageView: a drawable resource, an http(s) download
 * or a local file. Downloads are kept as files in a cache directory. The cache file is named by
 * NetUtil.getEncryptKey of the URL, so downloadImg and setImageDrawable share one file per URL.
 * downloadImgsToCache prefetches by walking nested lists of maps. setImageDrawable shows a cached
 * file at once and otherwise downloads it in an AsyncTask. The view tag under R.id.ct_img_url
 * holds the latest requested value, so a download that finishes late does not replace a newer
 * image.
 */
package com.weltaria.common.ct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.net.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 界面图片：数据中 IMG 开头的字段为图片（res://drawable/名称、http(s) 地址或本地文件），网络图片缓存到文件
 */
public class CtImageHelper {

	/**
	 * 把数据（含列表）中 IMG 开头字段的网络图片下载到缓存（在后台线程中调用）
	 */
	public void downloadImgsToCache(Map<String, Object> dataMap) {
		if (dataMap == null) return;
		// Recurses into list values whose elements are maps. Only string values under keys
		// starting with IMG that are http(s) URLs are downloaded. A failed download is logged and
		// the loop moves on to the next field.
		for (String k : dataMap.keySet()) {
			Object v = dataMap.get(k);
			if (v instanceof List) {
				for (Object rec : (List<?>) v) {
					if (rec instanceof Map) downloadImgsToCache(castMap(rec));
				}
			} else if (k.startsWith("IMG") && v instanceof String && isNetImage((String) v)) {
				try {
					downloadImg((String) v);
				} catch (Throwable ex) {
					NetUserApp.LogD("图片下载失败：" + v + " " + ex.getMessage());
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object o) {
		return (Map<String, Object>) o;
	}

	private static boolean isNetImage(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	public static File getCacheFile(String url) {
		File dir = new File(UserApp.curApp().getCacheDir(), "ct_img");
		// mkdirs runs on every call, so the directory exists before anything is written into it.
		dir.mkdirs();
		return new File(dir, NetUtil.getEncryptKey(url));
	}

	/**
	 * 下载图片到缓存文件（已有时不再下载），返回缓存文件
	 */
	public static File downloadImg(String url) throws Exception {
		File f = getCacheFile(url);
		// Any existing non-empty file counts as cached; entries do not expire.
		if (f.isFile() && f.length() > 0) return f;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(NetUserApp.timeoutConnection);
			conn.setReadTimeout(NetUserApp.timeoutSocket);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("HTTP " + conn.getResponseCode());
			}
			// The body goes to a .tmp file that is renamed only after the whole stream is read. A
			// partial download therefore never takes the cache name that the size check above
			// would accept.
			File tmp = new File(f.getPath() + ".tmp");
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(tmp);
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				fos.write(buf, 0, n);
			}
			fos.close();
			is.close();
			tmp.renameTo(f);
		} finally {
			conn.disconnect();
		}
		return f;
	}

	/**
	 * 显示图片：空值清除；res:// 资源；网络图片用缓存，没有缓存时后台下载后显示；其它按本地文件
	 */
	public static void setImageDrawable(final ImageView img, final String value) {
		// The tag is set before any branch, including the clearing case. A pending download for an
		// earlier value then finds a different tag and is dropped.
		img.setTag(R.id.ct_img_url, value);
		if (value == null || value.length() == 0) {
			img.setImageDrawable(null);
		} else if (value.startsWith("res://")) {
			img.setImageResource(CtUrlHelper.getAndroidResourceIdOfURL(value));
		} else if (isNetImage(value)) {
			File f = getCacheFile(value);
			if (f.isFile() && f.length() > 0) {
				img.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
				return;
			}
			// Download and decoding run in doInBackground; onPostExecute runs on the main thread,
			// where the view may be touched.
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					try {
						return BitmapFactory.decodeFile(downloadImg(value).getPath());
					} catch (Throwable ex) {
						NetUserApp.LogD("图片下载失败：" + value + " " + ex.getMessage());
						return null;
					}
				}

				@Override
				protected void onPostExecute(Bitmap bmp) {
					// 视图已改显其它图片时不再设置
					if (bmp != null && value.equals(img.getTag(R.id.ct_img_url))) img.setImageBitmap(bmp);
				}
			}.execute();
		} else {
			// Any other non-empty value is a local file path. decodeFile returns null for an
			// unreadable file, which clears the image.
			img.setImageBitmap(BitmapFactory.decodeFile(value));
		}
	}
}
