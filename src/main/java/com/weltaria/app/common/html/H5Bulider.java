/*
 * Prepares the local H5 content. On first install it unzips the bundled package on a background
 * task and starts the network hot update only if that succeeds. Otherwise it goes straight to the
 * hot update request.
 */
package com.weltaria.app.common.html;

import android.R;
import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.RequestQueue;
import com.weltaria.app.common.AppBaseInfoParent;
import com.weltaria.common.UserApp;

import java.io.IOException;

public class H5Bulider {

    public static String H5DUG = "H5BuliderDug";

    public static void initAndUpdate(final Context context, final AppBaseInfoParent appInfo, final RequestQueue requstQueue) {
        final H5HotUpdateHander updateHand = new H5HotUpdateHander();
        if (appInfo.isFirstInstall()) {
            UserApp.LogD(H5DUG, "第一次安装(解压本地包和更新最新包)");
            initH5AndUpdate(context, appInfo, requstQueue, updateHand);
        } else {
            UserApp.LogD(H5DUG, "不是第一次安装只更新最新包");
            updateHand.doNetToH5Update(context, appInfo.getH5HotUpdateUrl(), appInfo, requstQueue);
        }
    }

    private static void initH5AndUpdate(final Context context, final AppBaseInfoParent appInfo, final RequestQueue requstQueue,
                                        final H5HotUpdateHander updateHand) {
        // R here is android.R, so android.R.integer only fills the unused progress type parameter.
        AsyncTask<String, R.integer, String> task = new AsyncTask<String, R.integer, String>() {

            @Override
            protected String doInBackground(String... params) {
                // Reported as the string "true" or "false"; an IOException from unpacking leaves
                // "false".
                String initLocalSuccess = "false";
                try {
                    H5LocalInitializer.initLocalH5(context, appInfo.getZipAssetsName(), appInfo.getZipPath(), appInfo.getZipName(), appInfo.getDocumentPath());
                    initLocalSuccess = "true";
                    UserApp.LogD(H5DUG, "解压本地包成功");
                } catch (IOException e) {
                    UserApp.LogD(H5DUG, "解压本地包失败:" + e.getMessage());
                    e.printStackTrace();
                }
                return initLocalSuccess;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if ("true".equals(result)) {
                    // onPostExecute runs on the main thread after the unzip. Clearing the flag
                    // only on success means a failed unpack keeps first-install true, so the next
                    // call retries the unpack, and no network update starts.
                    appInfo.setFirstInstall(false);
                    updateHand.doNetToH5Update(context, appInfo.getH5HotUpdateUrl(), appInfo, requstQueue);
                } else {
                    appInfo.setFirstInstall(true);
                }
            }

        };
        task.execute();
    }

}
