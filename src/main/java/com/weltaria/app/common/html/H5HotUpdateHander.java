/*
 * Fetches H5 hot update info and applies it. A POST carrying app and device parameters goes to the
 * update URL. Each entry of the response's result array names a version and a zip URL; the zip is
 * downloaded without cache, written to the zip path and unzipped into the document path on a
 * worker thread. The stored last version advances only after an unzip succeeds, and that version
 * is what the server sees as lastupver next time.
 */
package com.weltaria.app.common.html;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weltaria.app.common.AppBaseInfoInterface;
import com.weltaria.app.common.AppBaseInfoParent;
import com.weltaria.app.common.net.FileLoader;
import com.weltaria.app.common.net.HeaderStringComRequest;
import com.weltaria.app.common.net.NetWorkComUtil;
import com.weltaria.app.common.ziputil.ComZipUtil;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.TypeUtil;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 访问更新地址
 *
 */
public class H5HotUpdateHander {

	public void doNetToH5Update(Context context,String requestUrl,AppBaseInfoInterface appInfo,RequestQueue requstQueue){
		HashMap<String, String> requstParams = createRequstParams(context,appInfo);
		doNetToRequestH5HotInfo(context,requestUrl,appInfo,requstParams,requstQueue);
	}
	
	/**
	 * Request fields come straight from appInfo except os, which is fixed to "android"; lastupver
	 * is whatever getLastUpver returns, "1" before any update for an AppBaseInfoParent.
	 */
	private HashMap<String, String> createRequstParams(Context context,AppBaseInfoInterface appInfo){
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("appid", appInfo.getAppId());
		params.put("dever", appInfo.getDever());
		params.put("lastupver", appInfo.getLastUpver());
		params.put("chnl", appInfo.getChnl());
		params.put("appver", appInfo.getAppVer());
		params.put("pkg", appInfo.getPackageName());
		params.put("os", "android");
		params.put("osver", appInfo.getOsVer());
		params.put("lang", appInfo.getLanguage());
		return params;
	}
	
	private void doNetToRequestH5HotInfo(final Context context,String requestUrl,final AppBaseInfoInterface appInfo,HashMap<String, String> requstParams,final RequestQueue requstQueue){
		UserApp.LogD(H5Bulider.H5DUG, "开始请求热更新地址和版本");
		Response.Listener<String> succeedV = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				UserApp.LogD(H5Bulider.H5DUG, "请求热更新地址和版本成功response："+response );
				Object obj= JSONValue.parse(response);
                // The response is read as a JSON object whose result key holds an array of objects
                // with upver and upurl; an unparsable body or absent result ends here without
                // downloading.
                if(obj !=null ){                          
                    Object result=((JSONObject)obj).get("result");
                    if(result == null){
                        return ;
                    }
                    JSONArray jsonArray = (JSONArray) result;
                    for(int i=0;i< jsonArray.size();i++){
                    	String upVersionH5 = TypeUtil.ObjectToString(((JSONObject)jsonArray.get(i)).get("upver"));
                    	UserApp.LogD(H5Bulider.H5DUG, "热更新版本："+upVersionH5 );
                    	String upUrl = TypeUtil.ObjectToString(((JSONObject)jsonArray.get(i)).get("upurl"));
                    	UserApp.LogD(H5Bulider.H5DUG, "热更新地址："+upUrl );
                    	// Each array entry starts its own download, so several entries lead to
                    	// several writes of the same zip file.
                    	doNetToLoadH5HotZip(context, upUrl, appInfo.getZipPath(), appInfo.getZipName(), appInfo.getDocumentPath(), appInfo, upVersionH5, requstQueue);
                	}
                }
			}
		};
		
		Response.ErrorListener errorV = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Request failure is only logged; nothing is retried and the stored version is
				// unchanged.
				UserApp.LogD("H5热更新访问地址失败！");
			}
		};
		

		HeaderStringComRequest request = new HeaderStringComRequest(
				Request.Method.POST,
				requestUrl, 
				NetWorkComUtil.getHttpHeard(context, appInfo,requstParams), 
				succeedV, 
				errorV);
		
		requstQueue.add(request);
	}

	
	private void doNetToLoadH5HotZip(final Context ctx,String loadPath,final String zipPath,final String zipName,final String documentPath, final AppBaseInfoInterface appInfo, final String upVersionH5, RequestQueue requstQueue){
		// No-op cache: nothing is stored and lookups always miss, matching setUseCache(false).
		FileLoader.FileCache fileCache = new FileLoader.FileCache() {
			
			@Override
			public void putData(String tag, byte[] data) {
				
			}
			
			@Override
			public byte[] getData(String tag) {
				return null;
			}
		};
		
		FileLoader fileLoader = new FileLoader(requstQueue, fileCache);
		fileLoader.setUseCache(false);
		fileLoader.setmMastRunMainThread(false);
		fileLoader.get(loadPath,new FileLoader.FileListener() {
			
			@Override
			public void onResponse(final FileLoader.FileContainer container, boolean isImmediate) {
				UserApp.LogD(H5Bulider.H5DUG, "H5热更新下载zip包成功");
				final byte[] data = container.getData();
				// Writing and unzipping happen off the callback thread. The lock on the class
				// object serializes them, so two downloads handled here never write and unzip the
				// shared zip file at the same time.
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (H5HotUpdateHander.class) {
							try {
								ComZipUtil.writeBytes(data, zipPath, zipName);
								ComZipUtil.decompressionZip(zipPath+zipName, documentPath);
								UserApp.LogD(H5Bulider.H5DUG, "H5热更新下载zip包解压成功");
								// The version is recorded only after both steps succeed, and only
								// for AppBaseInfoParent instances. On any exception the previous
								// lastupver remains, so the next request asks again from the old
								// version.
								if (appInfo instanceof AppBaseInfoParent) {
									appInfo.setLastUpver(upVersionH5);
								}
							} catch (Exception e) {
								UserApp.LogD(H5Bulider.H5DUG, "H5热更新下载zip包解压失败");
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
			
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				UserApp.LogD(H5Bulider.H5DUG, "H5热更新下载zip包失败！");
			}
		});
	}
}
