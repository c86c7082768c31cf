/*
 * Downloads a URL to a local file on an AsyncTask worker thread and reports the outcome through a
 * DonwLoadListener. The caller gives the destination path and listener to the constructor, then
 * passes the URL as the first execute argument. doInBackground streams the response to disk and
 * publishes whole-number percentages, which onProgressUpdate logs on the main thread. The success
 * and failure callbacks are invoked from the worker thread, not the main thread.
 */
package com.weltaria.common.net;

import android.os.AsyncTask;

import com.weltaria.common.UserApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadAPK extends AsyncTask<String, Integer, String> {
    private static final String TAG = "DownloadAPK AsyncTask";
    private String localPath;
    private DonwLoadListener donwLoadListener;
    private File file;

    public DownloadAPK(String localPath,DonwLoadListener donwLoadListener) {

        this.localPath = localPath;
        this.donwLoadListener = donwLoadListener;

    }

    @Override
    protected String doInBackground(String... params) {

        UserApp.LogD(TAG, "下载地址:" + params[0]);
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it takes
            // the failure path below.
            URL url = new URL(params[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 设置请求的方法为GET
            conn.setRequestMethod("GET");
            // 设置超时间为5秒
            conn.setConnectTimeout(5000);
            // 从请求中得到文件的大小
            int fileLength = conn.getContentLength();
            // 用来接收数据,是一个输入流,只能读取一次
            bis = new BufferedInputStream(conn.getInputStream());
            file = new File(localPath);
            if (!file.exists()) {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            // FileOutputStream truncates an existing file, so a stale copy at localPath is
            // overwritten rather than appended to.
            fos = new FileOutputStream(file);
            // 读取到的文件的长度
            int len = 0;
            byte[] buffer = new byte[1024 * 4];
            long total = 0L;
            while ((len = bis.read(buffer)) != -1) {
                total += len;
                // 转化成百分比
                if (fileLength > 0) {
                    // Long arithmetic keeps total*100 from overflowing int on large files; for
                    // example, 2048 of 8192 bytes gives 25. When the length is unknown (-1), no
                    // progress is published.
                    publishProgress((int) ((total * 100) / fileLength));
                }
                fos.write(buffer, 0, len);
                fos.flush();
            }
            fos.flush();
            fos.close();
            UserApp.LogD(TAG, "保存地址:" + localPath);
            donwLoadListener.downLoadSuccess("下载成功");
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partial file so that a failed download leaves nothing at localPath.
            new File(localPath).delete();
            donwLoadListener.downLoadFail(e.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                donwLoadListener.downLoadFail(e.getMessage());
            }
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                donwLoadListener.downLoadFail(e.getMessage());
            }
        }
        // The result is unused; completion is signalled only through the listener.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        UserApp.LogD("progress:",progress[0]+"");
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

}
