/*
 * Started service that downloads one file per start command via DownloadAPK and stops itself when
 * the task reports success or failure. The intent extras "url" and "localPath" supply the source
 * and destination.
 */
package com.weltaria.common.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.weltaria.common.UserApp;

public class DownloadService extends Service implements DonwLoadListener {
    protected static final String TAG = "DownloadService";
    private String url;
    private String localPath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UserApp.LogD(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UserApp.LogD(TAG, "onStartCommand");
        url =(String)intent.getExtras().get("url");
        localPath =(String)intent.getExtras().get("localPath");
        doneLoadApk(localPath,url);
        // If the process is killed, the system restarts the service and redelivers this intent, so
        // the download starts again from scratch.
        return START_REDELIVER_INTENT;
    }



    @Override
    public void onDestroy() {
        UserApp.LogD(TAG, "onDestroy");
        super.onDestroy();
    }

    private void doneLoadApk(String localPath,String downLoadUrl) {

        DownloadAPK downloadAPK = new DownloadAPK(localPath,this);

        downloadAPK.execute(downLoadUrl);

    }

    @Override
    public void downLoadSuccess(String message) {

        // stopSelf() without a start id stops the service even if a later start command launched
        // another download.
        stopSelf();

    }

    @Override
    public void downLoadFail(String message) {
        UserApp.LogD(TAG, "error："+message);
        stopSelf();
    }
}
