/*
 * Reacts to the result of a data fetch. On cancel or error it shows a dialog whose login button
 * opens the app's login URL. On success it reloads the hosting activity's data, but only when the
 * refresh flag is set. The same flag decides whether the login URL asks to refresh afterwards.
 */
package com.weltaria.common.ct;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

class CtLoginDataListener implements OnCvDataEvent {


    private final Context context;
    /**
     * When true, login redirects carry returnurl=refresh and a successful load calls
     * loadData(true) on the activity.
     */
    private final boolean loginRefresh;

    CtLoginDataListener(Context context, boolean loginRefresh) {
        this.context = context;
        this.loginRefresh = loginRefresh;
    }

    @Override
    public void onDataCanceled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("错误");
        builder.setMessage("操作中止");
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                String loginUrl = "app://login/";
                // Without the flag the bare login URL is opened, with no return parameter.
                if (loginRefresh)
                    loginUrl = CtUrlHelper.setUrlParamValue(loginUrl, "returnurl", "refresh");
                CtUrlHelper.gotoURL(context, null, loginUrl);
            }
        });
        // A null listener means the cancel button only closes the dialog.
        builder.setNegativeButton("取消", null);

        builder.show();

    }

    @Override
    public void onDataError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("错误");
        builder.setMessage(msg);
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                String loginUrl = "app://login/";
                if (loginRefresh)
                    loginUrl = CtUrlHelper.setUrlParamValue(loginUrl, "returnurl", "refresh");
                CtUrlHelper.gotoURL(context, null, loginUrl);
            }
        });
        builder.setNegativeButton("取消", null);

        builder.show();
    }

    @Override
    public void onDataLoaded(CvHelper cvth) {
        if (loginRefresh) {
            // Any other kind of context gets no reload, even with the flag set.
            if (context instanceof CvActivity)
                ((CvActivity) context).loadData(true);
        }
    }

    @Override
    public void afterFetchData() {
    }

}
