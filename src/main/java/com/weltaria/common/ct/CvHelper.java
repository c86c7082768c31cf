/*
 * Loads a server-defined data view: it builds a request URL from cvId, itemId, ctAction and
 * extraParams, fetches JSON through NetUtil backed by a cache table, and flattens the response
 * into dataMap, paraMap and purviewMap. init must run first to set the context. loadData and
 * refreshData may show a progress dialog, then start a CvLoader task. Its background step runs
 * doGetCvData, and its UI-thread step dismisses the dialog and passes the result to
 * doCvResultProcess, which notifies the OnCvDataEvent listener. tryLoadFromCache reads the same
 * cache synchronously. Layout and view ids are later resolved from paraMap entries or from the
 * pinyin of names.
 */
package com.weltaria.common.ct;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.weltaria.common.UserApp;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.net.NetUtil;
import com.weltaria.common.utils.AppRuntimeCancelException;
import com.weltaria.common.utils.AppRuntimeException;
import com.weltaria.common.utils.ArrayMap;
import com.weltaria.common.utils.HanziToPinyin;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *帮助类 
 * 
 */
public class CvHelper {
	/**
	 * Cache table given to NetUtil; entries inside it are keyed per view by getCvCacheType.
	 */
	public static final String CV_CACHE_TABLENAME = "ctsys_cv";	
	public Context theCtx;
	public String cvName;
	public String resultCode;
	public String hashVal;
	public String ctAction;
	public String extraParams;
	public String initCmd; //初始化执行命令

	
	
	/**
	 * 0 means unset, and initCvHelperParams throws if it is still 0 and no cvId is supplied; -1
	 * makes loads use an empty JSON object instead of the network.
	 */
	public int cvId = 0;
	/**
	 * parseJsonData overwrites this with any positive ID found in the response or its parameter
	 * map.
	 */
	public int itemId = -1;
	/**
	 * When non-empty, cache reads are skipped and the cache expiry becomes 0.
	 */
	public Map<String,Object>  postParams = null;
	public Map<String,Object>  dataMap = new HashMap<String,Object>();
	public Map<String,Object> paraMap = null;
	public Map<String, Object> purviewMap = null;
	
	public String modifySession_Data = null;
	public String errorMessage = null;
	public Map<String, Object> uiValMap = null;
	protected OnCvDataEvent cvDataEvt;
	
	/**
	 * Set on every load; when true, doGetCvNetJsonData writes the network result to the cache
	 * without reading the cache first.
	 */
	protected boolean refreshMode = false;
	
	public String loadingTitle = "提示";
	public String loadingMessage = "正在加载...";
	public ProgressDialog mProgressDlg = null;
	/**
	 * Cache lifetime in milliseconds: 5 × 60 × 1000 = 300000.
	 */
	public long cacheExpireTm = 5 * 60 * 1000; //5分钟
	public boolean showProgress = true;
	/**
	 * Time of the last Back press on the progress dialog, used for double-press cancel.
	 */
	long mExitTime = 0;
	/**
	 * Volatile because the UI thread writes these and the loader's background thread reads them; a
	 * non-null queryingUrl also blocks a second load from starting.
	 */
	protected volatile boolean queryCanceled = false;
	protected volatile String queryingUrl = null;

	public CvHelper(){
		ctAction = null;
		modifySession_Data = null;
	}
	
	/**
	 * 初始化，必须调用
	 * @param ctx
	 * @param cvid
	 */
	public void init(Context ctx,int cvid){
		theCtx = ctx;	
		cvId = cvid;
	}
	

	/**
	 * Returns true only when a cached response was found and parsed. Action requests other than
	 * View or CellClick, and requests with post data, never consult the cache. Any exception,
	 * including a parse failure, is swallowed and leaves the result false.
	 */
	public boolean tryLoadFromCache(){
		boolean bRes = false;
		try{
			if(ctAction!=null && !ctAction.equals("View") && !ctAction.equals("CellClick")){
				bRes = false;
			}else if(postParams!=null && postParams.size()>0){
				bRes = false ;
			}else{
				JSONObject res ;
				if(cvId==-1) {
					res = createEmptyCvJson();
				}else {
					String url = getDataUrl();
					// Uses CACHE_MODE_READ alone, and a null result leaves bRes false.
					res = NetUtil.getUrlJsonDataEx(CV_CACHE_TABLENAME, getCvCacheType(cvId),
							url, null,NetUserApp.curApp_2(), cacheExpireTm, NetUtil.CACHE_MODE_READ);
				}
				if(res==null){
					bRes = false;
				}else{
					parseJsonData(res);
					bRes = true;
				}
			}
		}catch(Throwable ee){
			
		}
		
		return bRes;
	}
	private JSONObject createEmptyCvJson() {
		return new JSONObject();
	}

	/**
	 * Drops the cached responses stored under this view's cache key.
	 */
	public static void removeCacheOfCvId(int cvId) {
		NetUserApp.curApp_2().removeFromCache(CvHelper.CV_CACHE_TABLENAME,
				CvHelper.getCvCacheType(cvId), null);
	}
	
	/**
	 * For example, cvId 12 gives "cvId=12".
	 */
	public static String getCvCacheType(int cvId) {
		 return "cvId="+Integer.toString(cvId);
	}
	
	public void loadData(int itemid) {
		loadDataEx(false, itemid);
	}
	
	public void refreshData(int itemid) {
		loadDataEx(true, itemid);
	}
	
	/**
	 * 异步加载数据
	 */
	protected void loadDataEx(boolean bRefresh, int itemid){
		//——————加载数据前先进行判断，已显示弹窗则直接Return
		if(mProgressDlg != null && mProgressDlg.isShowing()){
			return;
		}
		if(queryingUrl!=null) return;
		queryCanceled = false;
		queryingUrl = null;
		
		refreshMode = bRefresh;
		itemId = itemid; 
		// A dialog appears only when loadingMessage is non-null and showProgress is set.
		if(loadingMessage != null && showProgress){
			mProgressDlg = new ProgressDialog(theCtx);  	
			mProgressDlg.setTitle(loadingTitle);
			mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDlg.setMessage(loadingMessage);
			// With the dialog not cancelable, Back can end the load only through the double-press
			// listener below.
			mProgressDlg.setCancelable(false);
			DialogInterface.OnKeyListener ls = new DialogInterface.OnKeyListener(){
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {  
	                	// The first Back press only records the time and lets the key pass; a
	                	// second press within 2000 ms cancels and consumes it. For example,
	                	// presses at 10000 and 11500 differ by 1500, which is ≤ 2000, so loading
	                	// is cancelled.
	                	if((System.currentTimeMillis()-mExitTime) > 2000){  
	    	                mExitTime = System.currentTimeMillis();    	            	
	                	  }else{  
	                		  cancelDataLoading();
	                		  return true;
	                	  }  
	                }  
	                return false;
	            }
	        };
	        mProgressDlg.setOnKeyListener(ls);
	        DialogInterface.OnDismissListener dsls = new DialogInterface.OnDismissListener(){
	            @Override
	            public void onDismiss(DialogInterface dialog) {
	            	// The field is cleared only if it still refers to this dialog, so a newer
	            	// dialog is kept.
	            	if (mProgressDlg == dialog) mProgressDlg = null;
	            }
	        };
	        mProgressDlg.setOnDismissListener(dsls);
			mProgressDlg.show();
		}
		CvLoader loader = new CvLoader();
		loader.execute();		
	}
	
	
	/**
	 * The flag is set first so that doGetCvData throws its cancel exception once the fetch
	 * returns, even if the network stop has no effect.
	 */
	public void cancelDataLoading(){
		queryCanceled = true;
		if (queryingUrl!=null) {
			NetUtil.stopNetUrl(queryingUrl);
		}
		queryingUrl = null;
	}
	
	/**
	 * 异步读取数据
	 */
	public Object doGetCvData(){
		JSONObject res ;

		if (cvId == -1) {
			res = createEmptyCvJson();
		}else {
			res = doGetCvNetJsonData();
		}
		// Checked after the fetch, so a cancelled request's result is never parsed.
		if(queryCanceled){
			throw new AppRuntimeCancelException("操作中止");
		}
		if(res==null){
			//返回null
			throw new AppRuntimeException("未查询到任何信息");
		}else{
			try {
				parseJsonData(res);
			} catch (Throwable ex) {
			    ex.printStackTrace();
			    String err = "列表数据解释出错："+ex.getMessage();
			    throw new AppRuntimeException(err);	
			}
			CtImageHelper cih = new CtImageHelper();
			cih.downloadImgsToCache(dataMap);
			if (cvDataEvt!=null) {
				cvDataEvt.afterFetchData();
			}
		}
		return res;
	}
	
    public JSONObject doGetCvNetJsonData() {
        String url = getDataUrl();
        // Recorded so that cancelDataLoading can stop this exact URL.
        queryingUrl = url;
        // Normal loads read the cache and write the network result; refresh loads only write; URLs
        // carrying verifyCode use mode 0, so no caching at all.
        int cacheMode = NetUtil.CACHE_MODE_READ | NetUtil.CACHE_MODE_NET_WRITE;
        if(refreshMode) cacheMode = NetUtil.CACHE_MODE_NET_WRITE;
        if(url.indexOf("&verifyCode=")>=0) cacheMode = 0 ;//验证码数据不用缓存
        
        long tm;
        // Expiry is 0 for action requests and posts, the same conditions that make
        // tryLoadFromCache skip the cache.
        if(ctAction!=null && !ctAction.equals("View") && !ctAction.equals("CellClick")){
        	tm = 0;
        }else if(postParams!=null && postParams.size()>0){
        	tm = 0 ;
        }else{
        	tm = cacheExpireTm;
        }

        return NetUtil.getUrlJsonDataEx(CV_CACHE_TABLENAME,
                getCvCacheType(cvId), url, postParams,NetUserApp.curApp_2(), tm, cacheMode);
    }
	/**
	 * 提交数据后处理  这里统一处理一些内部事件
	 */
	public void doCvResultProcess(Object res){
		if(UserApp.isTaskCancelMessage(res) || queryCanceled){
			if (cvDataEvt!=null) {
				cvDataEvt.onDataCanceled();			
			}
			else {
				UserApp.showToast(theCtx, "操作被中止");
			}
		}else if(res instanceof Throwable){
			errorMessage = ((Throwable)res).getMessage();
			//查询出错
			if (cvDataEvt!=null) {
				cvDataEvt.onDataError(errorMessage);
			}
			else {
				UserApp.showToast(theCtx, errorMessage);
			}
		}else{
			if (cvDataEvt!=null) {
				cvDataEvt.onDataLoaded(this);
			}
		}
	}

	
	/**
	 * 解释json数据
	 * @param data
	 * @throws JSONException 
	 */
	public void parseJsonData(JSONObject data) throws JSONException{
		// All response-derived state is reset so that values from a previous load do not survive.
		dataMap.clear();
		paraMap = null;
		purviewMap = null;
		modifySession_Data = null;
		errorMessage = null;

		// getJSONString gives "" for a missing key and null for a JSON null.
		hashVal = getJSONString(data,"hash");
		cvName = getJSONString(data,"CV_CELLVIEWNAME");
		resultCode = getJSONString(data,"resultCode");
		modifySession_Data = getJSONString(data,"ModifySession_Data");
		// The header keys are removed from the caller's JSONObject so that they stay out of
		// dataMap.
		data.remove("hash");
		data.remove("CV_CELLVIEWNAME");
		data.remove("resultCode");
		data.remove("ModifySession_Data");
		parseJsonMap(data, dataMap);
		
		if(dataMap.containsKey("CV_PARAMMAP")){
			paraMap = TypeCasts.CastToMap_SO(dataMap.get("CV_PARAMMAP"));
			dataMap.remove("CV_PARAMMAP");
		}
		// A positive response ID sets itemId, and a positive ID in paraMap below overrides it.
		int aitemid = TypeUtil.ObjectToInt(dataMap.get("ID"));
		if(aitemid>0) itemId = aitemid;
		
		if(paraMap!=null){
			int acvid = TypeUtil.ObjectToInt(paraMap.get("CELLVIEWID"));
			if(acvid>0) cvId = acvid;
			String acvnam = TypeUtil.ObjectToString(paraMap.get("CELLVIEWNAME"));
			if(acvnam!=null && acvnam.length()>0) cvName = acvnam;
			
			aitemid = TypeUtil.ObjectToInt(paraMap.get("ID"));
			if(aitemid>0) itemId = aitemid;			
		}
		
		//添加extraParams中addparam参数（形式 名称:值）
		if(extraParams!=null && extraParams.length()>0){
			if(paraMap==null) paraMap = new HashMap<String,Object>();
			
			String parurl = "act://tmp/?"+extraParams;
			parurl = CtEnvHelper.checkSpecValueEx(theCtx, parurl, this, null, true  );
			while(true){
				String par = CtUrlHelper.getUrlParamValue(parurl, "addparam");
				if(par==null) break;
				int po = par.indexOf(':');
				if(po>0){
					String sid = "PARAM_"+par.substring(0, po);
					String sval = par.substring(po+1);
					if(!paraMap.containsKey(sid)) paraMap.put(sid, sval);
				}
				parurl = CtUrlHelper.removeOneUrlParam(parurl, "addparam");
			}
			
		}
		
		//获取权限表
		if(dataMap.containsKey("WF_PURVIEW")){
			purviewMap = TypeCasts.CastToMap_SO(dataMap.get("WF_PURVIEW"));
			dataMap.remove("WF_PURVIEW");			
		}
	}
	
	/**
	 * 解析json中的Map
	 * @param jObj
	 * @param map
	 * @throws JSONException
	 */
	protected void parseJsonMap(JSONObject jObj, Map<String, Object> map) throws JSONException {
		  Iterator<?> ks = jObj.keys();
		  while(ks.hasNext()){
		    String k = TypeUtil.ObjectToString(ks.next());
		    Object v = jObj.isNull(k)?null:jObj.get(k);
		    if(v instanceof JSONObject){
		      Map<String , Object> m = new HashMap<String, Object>();
		      parseJsonMap((JSONObject) v, m);
		      map.put(k, m);
		    } else if(v instanceof JSONArray){
		      JSONArray ja = (JSONArray) v;
		      // Compact table format: the first row of a non-empty "DataBand_X_WmList" array holds
		      // field names, and later rows hold string values. The result is stored with the
		      // 7-character "_WmList" suffix stripped, so "DataBand_Orders_WmList" becomes
		      // "DataBand_Orders".
		      if(k.startsWith("DataBand_") && k.endsWith("_WmList") && ja.length()>0){
		    	  List<String> fieldNames = new ArrayList<String>();
		    	  JSONArray jt = ja.getJSONArray(0);
		    	  for (int j = 0; j < jt.length(); j++) {
		    		  fieldNames.add(jt.getString(j));
		    	  }
		    	  List<Map<String , Object>> ds = new ArrayList<Map<String , Object>>();
		    	  for (int i = 1; i < ja.length(); i++) {
		    		  Map<String , Object> rec = new ArrayMap<String, Object>();
		    		  JSONArray jk = ja.getJSONArray(i);
				    	for (int j = 0; j < jk.length(); j++) {
				    		rec.put(fieldNames.get(j),jk.getString(j));
				    	}
				      ds.add(rec);
		    	  }
		    	  map.remove(k);
		    	  map.put(k.substring(0, k.length()-7), ds);
		      }else{
			      // Each element becomes one record: object elements are flattened into it, and
			      // other elements go under "VALUE", so [1,2] becomes [{VALUE:1},{VALUE:2}].
			      List<Map<String , Object>> ds = new ArrayList<Map<String , Object>>();
			      for (int i = 0; i < ja.length(); i++) {
			        Map<String , Object> rec = new ArrayMap<String, Object>();
			        Object jk = ja.get(i);
			        if(jk instanceof JSONObject) parseJsonMap((JSONObject) jk, rec);
			        else if(jk!=null) rec.put("VALUE", jk);
			        ds.add(rec);
			      }
			      map.put(k, ds);
		      }
		    } else {
		      map.put(k, TypeUtil.ObjectToString(v));
		    }
		  }
		}	
	
	/**
	 * Returns null for a JSON null, "" for an absent key, and otherwise the value read by
	 * getString.
	 */
	private String getJSONString(JSONObject data, String nam) throws JSONException {
		String res = null;
		if(data.has(nam)) {
			if(data.isNull(nam)) return null;
			res = data.getString(nam);
		}
		if(res==null) res = "";
		return res;
	}	
	
	/**
	 * 提交的url
	 * @return
	 */
	public String getDataUrl(){
		
        // For example, cvId 5, itemId -1 and ctAction "Save" append
        // "&cvId=5&itemId=-1&ctAction=Save" to the server URL.
        String url = NetUserApp.curApp_2().getCtServerCvUrl() + "&cvId="
                + Integer.toString(cvId) + "&itemId="
                + Integer.toString(itemId);
		if(ctAction!=null && ctAction.length()>0) url += "&ctAction="+ctAction;
		
		String param = extraParams;
		if(param==null){
			param = "";
		}else if(param.length()>0){
			// After special values are substituted, each value is decoded and then encoded, so raw
			// and already-encoded values both end up encoded once. Parts without '=' after the
			// first character are kept unchanged.
			String[] pars = CtEnvHelper.checkSpecValueEx(theCtx, param, this, null, true ).split("&");
			param = "";
			for (String par : pars) {
				if(par.length()==0) continue;
				int po = par.indexOf('=');
				if(po>0){
					String k = par.substring(0, po);
					String v = par.substring(po+1);
					v = NetUtil.urlEncode(NetUtil.urlDecode(v)) ;//防止值中出现特殊字符
					param += "&"+k+"="+v;
				}else{
					param += "&"+par;
				}
			}
		}
		url += param ;
		// needVerifyCode=1 in the URL adds a key from NetUtil.getEncryptKey, and
		// doGetCvNetJsonData then turns caching off for that URL.
		if("1".equals(CtUrlHelper.getUrlParamValue(url, "needVerifyCode"))){
			String enckey = NetUtil.getEncryptKey(url) ;
			url += "&verifyCode="+enckey;
		}		
		return url;
	}
	
	public Map<String, Object> getCurrentDataMap() {
		return dataMap;
	}
	
	public void setCurrentDataMap(Map<String, Object> map) {
		dataMap = map;
	}	
	
    public OnCvDataEvent getCvtDataEvt() {
		return cvDataEvt;
	}

	public void setCvtDataEvt(OnCvDataEvent lsn) {
		cvDataEvt = lsn;
	}

	public int getCvActLayoutId(){
    	String actLayout = getParamValue("PARAM_WMCV_ACTLAYOUT");
    	if(actLayout==null || actLayout.length()==0){
	    	String enNameCv = getParamValue("PARAM_WMCV_ENNAME");
	        if(enNameCv==null || enNameCv.length()==0){
	        	enNameCv = HanziToPinyin.getPinYin(cvName);
	        } 
	        if(enNameCv!=null && enNameCv.length()>0 ){
		    	actLayout = "res://layout/cv_act_"+enNameCv.toLowerCase();
	        }
    	}
    	return (actLayout==null || actLayout.length()==0)?0:CtUrlHelper.getAndroidResourceIdOfURL(actLayout);
    }
    
    private String getParamValue(String name){
    	return paraMap==null?null:TypeUtil.ObjectToString(paraMap.get(name));
    }
    
    public int getCvItemLayoutId(String dsName ){
    	if(dsName.startsWith("DataBand_")) dsName = dsName.substring(9);
    	String actLayout = getParamValue("PARAM_WMCV_ITEMLAYOUT_"+dsName);
    	if(actLayout==null || actLayout.length()==0){
	    	String enNameCv = getParamValue("PARAM_WMCV_ENNAME");
	        if(enNameCv==null || enNameCv.length()==0){
	        	enNameCv = HanziToPinyin.getPinYin(cvName);
	        }
	        if(enNameCv==null) enNameCv = "";
	        String enName = getParamValue("PARAM_WMCV_ENNAME_"+dsName);
	        if(enName==null || enName.length()==0){
	        	enName = HanziToPinyin.getPinYin(dsName);
	        }
	        if(enName!=null && enName.length()>0 ){
		    	actLayout = "res://layout/cv_act_"+enNameCv+"_item_"+enName.toLowerCase();
	        }
    	}
    	return (actLayout==null || actLayout.length()==0)?0:CtUrlHelper.getAndroidResourceIdOfURL(actLayout);
    }
    
    /**
     * checkPurviews uses this to map a purview key to the view "ct_field_" plus the lowercased
     * pinyin of the name.
     */
    public int getFieldViewId(String fieldName){
    	if(fieldName.startsWith("DataBand_")) fieldName = fieldName.substring(9);
    	fieldName = HanziToPinyin.getPinYin(fieldName);
    	return CtUrlHelper.getAndroidResourceIdOfURL("res://id/ct_field_"+fieldName.toLowerCase());
    }

   	/**
   	 * The title falls back in order: dataMap TITLE, then paraMap PARAM_WMCV_TITLE, then cvName.
   	 */
   	public String getCurTitle(){
   		String res = null;
   		if(dataMap!=null) res = (String)dataMap.get("TITLE");
   		if(res==null || res.length()==0){
   			if(paraMap!=null) res = (String)paraMap.get("PARAM_WMCV_TITLE");
   		}
   		if(res==null || res.length()==0) res = cvName;
   		return res;
   	}
   	 
   	/**
   	 * Each purview key whose field view exists under rootView is hidden (GONE) when its value is ≤
   	 * 0 and shown otherwise; keys without a matching view are skipped.
   	 */
   	public void checkPurviews(View rootView,Map<String, Object> curMap){
   		if(rootView==null || purviewMap==null || purviewMap.size()==0) return;
   		for (String k :purviewMap.keySet() ) {
   			int resid = getFieldViewId(k);
   			View view = null;
   			if(resid>0) view = rootView.findViewById(resid);
   			if(view==null) continue;
   			int pv = TypeUtil.ObjectToInt(purviewMap.get(k));
   			if(pv<=0){
   				//不可见 gone
   				view.setVisibility(View.GONE);
   			}else{
   				view.setVisibility(View.VISIBLE);
   			}
   		}
   	}
   	
    /**
     * Empty strings are ignored so the existing values remain. When cvId is absent, init is not
     * called, so ctx is not stored. addparam is appended to extraParams as "&addparam=" after
     * extraParams itself is applied.
     */
    public static void initCvHelperParams(CvHelper cvhlpr,Context ctx, Map<String,String> parMap){
	        	//区分cvId和itemId

	        	String scvId = parMap.get("cvId");
	        	String sitemId = parMap.get("itemId");
	        	if(scvId!=null)
	        		cvhlpr.init(ctx, TypeUtil.ObjectToInt(scvId));
	        	else if(cvhlpr.cvId==0)
	            	throw new AppRuntimeException("cvId is null");
	        	if(sitemId!=null) cvhlpr.itemId = TypeUtil.ObjectToInt(sitemId);

	            if(parMap.get("ctAction")!=null ){
	            	String s = parMap.get("ctAction");
	            	if(s.length()>0) cvhlpr.ctAction = s;
	            }
              	if(parMap.get("cacheExpireTm")!=null ){
              		String sexpTm = parMap.get("cacheExpireTm");
              		if(sexpTm.length()>0) cvhlpr.cacheExpireTm = NetUserApp.getCacheExpireTm(sexpTm);
                }
               if(parMap.get("loadingMessage")!=null ){
                	String msg = parMap.get("loadingMessage");
                	if(msg.length()>0) cvhlpr.loadingMessage = msg;
                }
 	           if(parMap.get("extraParams")!=null ){
	        	   String sexpar = parMap.get("extraParams");
	        	   if(sexpar.length()>0) cvhlpr.extraParams = sexpar;
	           }
			   String addparam =  parMap.get("addparam");
			   if(addparam!=null && addparam.length()>0){
				   cvhlpr.extraParams = (cvhlpr.extraParams==null?"":cvhlpr.extraParams)+"&addparam="+addparam;
			   }
			   if(parMap.get("initcmd")!=null ){
					String scmd = parMap.get("initcmd");
					if(scmd.length()>0) cvhlpr.initCmd = scmd;
			   }
    }
	
	/**
	 * Activity overload that delegates to the Context version.
	 */
	public static void subMitData(final Activity act , Integer intCtviewId , Integer  intItemId ,String extraParams,
			Map<String,Object> postDataMap, String loadingMsg, final OnCvDataEvent evt ){
		subMitData((Context)act,intCtviewId,intItemId,extraParams,postDataMap,loadingMsg,evt) ;
	}
	/**
	 * postDataMap is sent as one JSON string under "formData".
	 */
	public static void subMitData2(final Activity act , Integer intCtviewId , Integer  intItemId ,String extraParams,
			Map<String,Object> postDataMap, String loadingMsg,long cacheExpireTm, final OnCvDataEvent evt ){
		CvHelper helper = new CvHelper();
		helper.init(act, intCtviewId);
		helper.extraParams = extraParams;
 		helper.postParams = new HashMap<String,Object>();
		helper.postParams.put("formData", new JSONObject(postDataMap).toString());
		helper.setCvtDataEvt(evt);
		helper.loadingMessage = loadingMsg;
		helper.loadData(intItemId);
		helper.cacheExpireTm = cacheExpireTm;
	} 

	public static void subMitData(final Context ctx , Integer intCtviewId , Integer  intItemId ,String extraParams,
			Map<String,Object> postDataMap, String loadingMsg,final OnCvDataEvent evt ){
		CvHelper helper = new CvHelper();
		helper.init(ctx, intCtviewId);
		// "&tm=" plus the current milliseconds makes each submit URL distinct; the non-empty
		// postParams already make the cache expiry 0.
		helper.extraParams = (extraParams==null?"":extraParams)+"&tm="+new Date().getTime();
		helper.postParams = new HashMap<String,Object>();
		helper.postParams.put("formData", new JSONObject(postDataMap).toString());
		helper.setCvtDataEvt(evt);
		helper.loadingMessage = loadingMsg;
		helper.loadData(intItemId);
		helper.cacheExpireTm = 0; //不使用缓存
	}

	//异步数据装载类
    class CvLoader extends AsyncTask<String,Integer,Object>{
		@Override
		protected Object doInBackground(String... params) {
			Object o = null;
			try{
				o = doGetCvData();
			}catch(Throwable ee){
				o = ee;
				ee.printStackTrace();
			}
            return o;
		}
		@Override
		protected void onPostExecute(Object result) { 
			try{
				if(mProgressDlg!=null) mProgressDlg.dismiss();	
			}catch(Throwable ex){
				ex.printStackTrace();
			}
			// queryingUrl is cleared before the callbacks run, so a listener can start a new load
			// from inside them.
			queryingUrl = null;			
			doCvResultProcess(result);
		}
    }
}
