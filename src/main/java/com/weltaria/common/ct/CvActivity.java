/*
 * Drives an Android screen from a CvHelper. On create it shows a loading layout, builds the helper
 * from the intent extras and loads data, from cache or by a fetch that reports back through an
 * OnCvDataEvent. Once data arrives it inflates the layout the helper names and binds each entry of
 * the current data map to the view the helper maps that key to: lists go to adapters, IMG keys go
 * to images, and the rest go to CtEnvHelper. The CvActivityUrlHelper built with this activity runs
 * URLs and commands, and the lifecycle methods stop and resume its threads. The inner adapter
 * binds rows the same way and throttles row clicks through fields shared across the activity.
 */
package com.weltaria.common.ct;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.weltaria.common.BaseAct;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CvActivity extends BaseAct {
    public CvHelper cvHelper;
    /**
     * execBackKey finishes the activity only while this list is empty; otherwise it hands back
     * handling to checkReturn.
     */
    public List<CvHelper> cvHelperStack = new ArrayList<CvHelper>();

    /**
     * Set on back key-down and cleared on key-up, so a key-up whose key-down this activity never
     * saw is consumed without running the back action.
     */
    private boolean lastBackKeyDn = false;
    /**
     * Stays false until doRefreshCvView finishes binding; the cancel and error handlers use it to
     * choose between finishing and checkReturn.
     */
    private boolean isUiInited = false;
    public CvActivityUrlHelper cvActUrlHelper = new CvActivityUrlHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A resource id of zero or less means the loading layout was not found, so nothing is
        // shown until the data view is set.
        int loadingLayoutId = CtUrlHelper.getAndroidResourceIdOfURL("res://layout/ct_loading");
        if (loadingLayoutId > 0) {
            this.setContentView(loadingLayoutId);

            Bundle ext = getIntent().getExtras();
            if (ext != null) {
                String loadingTitle = ext.getString("loadingTitle");
                if (loadingTitle != null && loadingTitle.length() > 0) {
                    int loadingTitleId = CtUrlHelper.getAndroidResourceIdOfURL("res://id/ct_loading_title");
                    if (loadingTitleId > 0) {
                        TextView tv = (TextView) this.findViewById(loadingTitleId);
                        if (tv != null) {
                            tv.setText(loadingTitle);
                        }
                    }
                }
            }
        }

        // doInit must run before loadData, because loadData dereferences cvHelper.
        doInit();

        beforeLoadData();

        loadData(false);
    }

    /**
     * With extras, every extra is converted to a string and a new helper is built from that map
     * each time; without extras, an existing helper is kept, or a fresh one is created with
     * init(this, 0).
     */
    public void doInit() {
        Bundle ext = this.getIntent().getExtras();
        if (ext != null) {
            Map<String, String> parMap = new HashMap<String, String>();
            for (String key : ext.keySet()) {
                parMap.put(key, TypeUtil.ObjectToString(ext.get(key)));
            }

            this.cvHelper = new CvHelper();
            CvHelper.initCvHelperParams(cvHelper, this, parMap);
        } else if (this.cvHelper == null) {
            this.cvHelper = new CvHelper();
            this.cvHelper.init(this, 0);
        }
    }

    /**
     * Both the down and the up of the back key return true, so the platform's default back
     * handling never runs; other back actions fall through to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //拦截返回键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                lastBackKeyDn = true;
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (lastBackKeyDn) {
                    lastBackKeyDn = false;
                    execBackKey();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Checked in priority order: a view named "backcmd" is clicked as if tapped, then an empty
     * helper stack finishes, and otherwise checkReturn runs.
     */
    public void execBackKey() {
        View backView = CtEnvHelper.findViewOfCtName(this, "backcmd");
        if (backView != null) {
            this.cvActUrlHelper.doViewClicked(backView);
        } else {
            if (this.cvHelperStack.size() == 0) {
                this.finishAct();
            } else {
                cvActUrlHelper.checkReturn();
            }
        }
    }

    /**
     * Subclasses can set this to false so finishAct leaves the activity open.
     */
    protected boolean canFinish = true;

    @Override
    public void finishAct() {
        if (canFinish) {
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-evaluates watch expressions and restarts the helper threads that onPause and onStop
        // stopped.
        cvActUrlHelper.checkWatchExpr();
        cvActUrlHelper.resumeAllThread();

        // One-shot global flag: it is removed before the reload so later resumes do not reload
        // again, and passing true bypasses the cache.
        if ("1".equals(UserApp.curApp().getGParamValue("refresh_on_resume"))) {
            UserApp.curApp().removeGParam("refresh_on_resume");
            loadData(true);
        }
    }

    @Override
    protected void onPause() {
        cvActUrlHelper.stopAllThread(false);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            cvActUrlHelper.checkWatchExpr();
        }
    }

    @Override
    protected void onStop() {
        cvActUrlHelper.stopAllThread(false);
        super.onStop();
    }

    /**
     * Hook that runs after doInit and before the first loadData.
     */
    protected void beforeLoadData() {
    }

    /**
     * With refresh false, a cache hit binds the view synchronously; otherwise a listener is
     * installed and the helper fetches, calling back into onDataLoaded, onDataCanceled or
     * onDataError.
     */
    public void loadData(boolean refresh) {
        if (refresh == false && cvHelper.tryLoadFromCache()) {
            afterDataLoaded();
            refreshCvView();
        } else {
            OnCvDataEvent evt = new OnCvDataEvent() {
                @Override
                public void afterFetchData() {
                }

                @Override
                public void onDataLoaded(CvHelper cvth) {
                    afterDataLoaded();
                    refreshCvView();
                }

                @Override
                public void onDataCanceled() {
                    // The toast says the operation was aborted; before the first bind the activity
                    // closes, and after it checkReturn runs.
                    UserApp.showToast(CvActivity.this, "操作被中止");
                    if (isUiInited == false) {
                        finishAct();
                    } else {
                        cvActUrlHelper.checkReturn();
                    }
                }

                @Override
                public void onDataError(String msg) {
                    // When showLoginErrorEx returns true, no dialog is shown, and checkReturn runs
                    // only if the UI was already bound.
                    if (CtUrlHelper.showLoginErrorEx(CvActivity.this, msg, true)) {
                        if (isUiInited) {
                            cvActUrlHelper.checkReturn();
                        }
                    } else {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(CvActivity.this);
                        String title = null;
                        // A "[HINT]" prefix picks the hint title and is stripped, so "[HINT]No
                        // records" displays "No records"; any other message gets the error title.
                        if (msg.startsWith("[HINT]")) {
                            title = "提示";
                            msg = msg.substring("[HINT]".length());
                        } else {
                            title = "错误";
                        }
                        builder.setTitle(title);
                        builder.setMessage(msg);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // After dismissal, the same rule as a cancel decides between
                                // finishing and returning.
                                if (isUiInited == false) {
                                    finishAct();
                                } else {
                                    cvActUrlHelper.checkReturn();
                                }
                            }
                        });
                        builder.show();
                    }
                }
            };

            // The listener must be set before loadData or refreshData, which report through it.
            cvHelper.setCvtDataEvt(evt);
            if (refresh) {
                // refreshData and loadData both take the helper's own itemId.
                cvHelper.refreshData(this.cvHelper.itemId);
            } else {
                cvHelper.loadData(this.cvHelper.itemId);
            }
        }
    }

    protected void refreshCvView() {
        doRefreshCvView(true);
    }

    /**
     * Passing false keeps the current content view and only rebinds; passing true inflates the
     * helper's layout first.
     */
    protected void doRefreshCvView(boolean refreshContentView) {
        if (refreshContentView) {
            {
                int layoutId = this.cvHelper.getCvActLayoutId();
                // With no layout, the raw data map is shown as text and the method returns early,
                // so isUiInited stays false.
                if (layoutId <= 0) {
                    TextView txt = new TextView(this);
                    this.setContentView(txt);
                    txt.setText(this.cvHelper.getCurrentDataMap().toString());
                    return;
                } else {
                    this.setContentView(layoutId);
                }
            }
        }

        {
            int ttid = CtUrlHelper.getAndroidResourceIdOfURL("res://id/middle_title");
            if (ttid > 0) {
                TextView txtTitle = (TextView) this.findViewById(ttid);
                if (txtTitle != null) {
                    String tl = txtTitle.getText().toString();
                    // The helper's title is applied only when the layout left the title empty, so
                    // a title set in the layout wins.
                    if (tl == null || tl.length() == 0) {
                        txtTitle.setText(cvHelper.getCurTitle());
                    }
                    txtTitle.requestFocus();
                }
            }
        }

        View rootView = this.getRootView();

        Map<String, Object> map = this.cvHelper.getCurrentDataMap();
        // The root view's tag carries the current data map for code that reads it from there.
        rootView.setTag(map);

        // Order matters: the helper's initCmd runs first, then the "initcmd" view is clicked, then
        // text tags and purviews are checked, and only then are fields bound.
        if (this.cvHelper.initCmd != null) {
            cvActUrlHelper.doExecUrlEx(rootView, this.cvHelper.initCmd);
        }

        View initView = CtEnvHelper.findViewOfCtName(this, "initcmd");
        if (initView != null) {
            cvActUrlHelper.doViewClicked(initView);
        }

        CtEnvHelper.checkViewTextTags(this, rootView, cvActUrlHelper.onViewTagEvents, cvHelper, null);
        this.cvHelper.checkPurviews(rootView, null);

        // A key is bound only when the helper maps it to a positive id found in the layout. For
        // example, "IMG_LOGO" on an ImageView loads an image, and a List value on a list view gets
        // a CvListViewAdapter if an item layout exists, or otherwise a plain ArrayAdapter.
        for (String key : map.keySet()) {
            int resid = this.cvHelper.getFieldViewId(key);
            View view = null;

            if (resid > 0) {
                view = this.findViewById(resid);
            }

            if (view != null) {
                Object value = map.get(key);
                if (view instanceof AbsListView) {
                    ListAdapter dataAdpt;

                    int itemLayoutId = this.cvHelper.getCvItemLayoutId(key);
                    // A non-List value mapped to a list view is ignored.
                    if (value instanceof List) {
                        if (itemLayoutId > 0) {
                            dataAdpt = new CvListViewAdapter(this, key, TypeCasts.CastToList_SO(value), itemLayoutId);
                        } else {
                            dataAdpt = new ArrayAdapter<>(this, android.R.layout.simple_expandable_list_item_1, TypeCasts.CastToList_SO(value));
                        }
                        ((AbsListView) view).setAdapter(dataAdpt);
                    }
                } else if (key.startsWith("IMG") && (view instanceof ImageView)) {
                    ImageView img = (ImageView) view;
                    if (img != null) {
                        CtImageHelper.setImageDrawable(img, TypeUtil.ObjectToString(value));
                    }
                } else {
                    CtEnvHelper.setCtViewValue(this, view, key, value, this.cvHelper, map);
                }
            }
            //^if ListView
            //^if not null
        }
        //^map loop

        isUiInited = true;

        // Subclass hook that runs once binding is done and isUiInited is true, followed by a final
        // watch-expression check.
        afterCvLoaded();

        cvActUrlHelper.checkWatchExpr();
    }

    //=== EVENTS =======================
    public void afterDataLoaded() {

    }

    public void afterCvLoaded() {

    }

    /**
     * The root is the platform content frame, not the inflated layout itself.
     */
    public View getRootView() {
        return this.findViewById(android.R.id.content);
    }

    public void afterListItemViewLoaded(int position, View ItemView, ViewGroup parent, Map dataMap, String bandName) {

    }

    public void doListItemClick(int position, View v, Map dataMap) {
    }

    /**
     * Only a String tag is treated as a URL and executed; views with other tags or no tag are
     * ignored.
     */
    public void doViewClick(View v) {
        if (v == null) {
            return;
        }

        if (v.getTag() instanceof String) {
            String url = (String) v.getTag();
            cvActUrlHelper.doExecUrl(v, url);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded with this activity to CtUrlHelper.returnTo.
        CtUrlHelper.returnTo(requestCode, resultCode, data, this);
    }


    /**
     * Id and time of the last row click, shared by every list adapter in this activity for click
     * throttling; the default delay is 1000 ms.
     */
    private int curViewId = 0;
    private long curTick = 0;
    private int clickDelayTime = 1000;

    /**
     * The new delay is also passed to the URL helper so both throttle alike.
     */
    public void setClickDelayTime(int value) {
        clickDelayTime = value;
        if (cvActUrlHelper != null) {
            cvActUrlHelper.setClickDelayTime(value);
        }
    }

    /**
     * Binds each row map to an item layout, using the same key-to-view mapping as the screen, and
     * wires row clicks.
     */
    public class CvListViewAdapter extends ArrayAdapter<Map<String, Object>> {
        private List<Map<String, Object>> dataArray;
        private int count = 0;
        private CvActivity theAct;
        private CvHelper cvHelper;
        private int itemLayoutId;
        protected String bandName;

        public CvListViewAdapter(CvActivity activity, String bandName, List<Map<String, Object>> dataArray,
                                 int layoutId) {
            // Resource 0 is passed to super because getView inflates itemLayoutId itself.
            super(activity, 0, dataArray);

            this.dataArray = dataArray;
            theAct = activity;
            cvHelper = theAct.cvHelper;
            itemLayoutId = layoutId;
            this.bandName = bandName;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A fresh row saves its initial view values as a template; a recycled row restores
            // that template before rebinding, so the previous row's values do not linger.
            if (null == convertView) {
                LayoutInflater inflater = theAct.getLayoutInflater();
                convertView = inflater.inflate(itemLayoutId, null);

                CtEnvHelper.saveViewValueTemplate(theAct, convertView);
            } else {
                CtEnvHelper.restoreViewValueTemplate(theAct, convertView);
            }

            Object rTag = convertView.getTag();
            final Map<String, Object> map = dataArray.get(position);
            // The row map itself is changed: the pre-binding tag is kept under this key before the
            // tag is replaced by the map.
            map.put("ListView.item.convertView.Tag", rTag);

            convertView.setTag(map);

            CtEnvHelper.checkViewTextTags(theAct, convertView, theAct.cvActUrlHelper.onViewTagEvents, cvHelper, map);
            cvHelper.checkPurviews(convertView, map);

            for (String key : map.keySet()) {
                int resid = cvHelper.getFieldViewId(key);
                View view = null;

                if (resid > 0) {
                    view = convertView.findViewById(resid);
                }

                if (view != null) {
                    Object value = map.get(key);

                    if (key.startsWith("IMG") && (view instanceof ImageView)) {
                        ImageView img = (ImageView) view;
                        if (img != null) {
                            CtImageHelper.setImageDrawable(img, TypeUtil.ObjectToString(value));
                        }
                    } else {
                        CtEnvHelper.setCtViewValue(theAct, view, key, value, cvHelper, map);
                    }
                }
            }

            String clickUrl = (String) map.get("CLICKURL");
            if ((clickUrl == null || clickUrl.length() == 0) && rTag instanceof String) {
                clickUrl = (String) rTag;
            }
            if (clickUrl != null && clickUrl.length() > 0) {
                final String itemUrl = clickUrl;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long tick;
                        tick = System.currentTimeMillis();

                        long delay;
                        delay = clickDelayTime;

                        // For a repeat click on the same view id, a "[CLICKDELAYTIME=n]" marker in
                        // the tag text replaces the default delay with n ms.
                        if (curViewId == v.getId() && v.getTag() != null) {
                            String tagText = v.getTag().toString();
                            int start = tagText.indexOf("[CLICKDELAYTIME=");
                            if (start >= 0) {
                                int end = tagText.indexOf("]", start);
                                if (end > -1) {
                                    String delayText = tagText.substring(start + "[CLICKDELAYTIME=".length(), end);
                                    delay = Long.parseLong(delayText);
                                }
                            }
                        }

                        // A throttled click still updates curTick, so steady tapping keeps
                        // extending the window: with 1000 ms, clicks at 0, 600 and 1300 run only
                        // the first, since 1300 - 600 < 1000.
                        if (curViewId == v.getId() && tick - curTick < delay) {
                            curViewId = v.getId();
                            curTick = tick;
                            return;
                        } else {
                            curViewId = v.getId();
                            curTick = tick;
                        }

                        theAct.cvActUrlHelper.doExecUrl(v, itemUrl);
                    }
                });
            } else {
                // Clearing the listener stops a recycled row from keeping the previous row's URL.
                convertView.setOnClickListener(null);
            }

            if (rTag != null && rTag.toString().indexOf("cmd://doItemClick") >= 0) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        theAct.doListItemClick(position, v, map);
                    }
                });
            }

            // Subclass hook called for every bound row, along with the list's key.
            afterListItemViewLoaded(position, convertView, parent, map, bandName);

            return convertView;
        }

    }
}
