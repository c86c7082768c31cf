/*
 * Builds the parameter map for an HTTP request. It merges fixed app and device fields with any
 * caller parameters, turns the merged map into one string, and passes it through UserAppEnv's
 * jniCall. Both builders return a map with two entries: an encryption-version value and the
 * jniCall result under ENCODE_DATA. getHttpHeardToJson serialises the fields as JSON and lets the
 * caller choose the version key. getHttpHeard uses getEncryptionData's key=value form under the
 * fixed key ENVER.
 */
package com.weltaria.app.common.net;

import android.content.Context;

import com.weltaria.app.common.AppBaseInfoInterface;
import com.weltaria.common.UserAppEnv;
import com.weltaria.common.utils.TypeUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONObject;

public class NetWorkComUtil {


    public static HashMap<String,String> getHttpHeardToJson(Context ctx, AppBaseInfoInterface appInfo, Map<String, String> param,String verKey){

        HashMap<String,String> parameterMap =new HashMap<String,String>();

        parameterMap.put("appid", appInfo.getAppId() );
        parameterMap.put("lang", appInfo.getLanguage() );
        parameterMap.put("chnl", appInfo.getChnl() );
        parameterMap.put("pkg", appInfo.getPackageName() );
        parameterMap.put("appver", appInfo.getAppVer() );
        parameterMap.put("dever", appInfo.getDever() );
        parameterMap.put("model", appInfo.getModel() );
        parameterMap.put("os", "android" );
        parameterMap.put("osver", appInfo.getOsVer() );
        // Caller entries are added after the built-in fields, so a caller key such as lang or
        // appver overrides the default value.
        if (param != null && param.size() > 0) {
            parameterMap.putAll(param);
        }
        String parameterJson= JSONObject.toJSONString(parameterMap);
        HashMap<String,String> encodedParams = new HashMap<String,String>();
        // The version entry's key comes from verKey, whereas getHttpHeard always writes it under
        // ENVER.
        encodedParams.put(verKey,appInfo.getEncryptVersion());
        encodedParams.put("ENCODE_DATA",TypeUtil.ObjectToString(UserAppEnv.getAppEnv().jniCall("3",parameterJson)));

        return encodedParams;
    }


    public static HashMap<String,String> getHttpHeard(Context ctx, AppBaseInfoInterface appInfo, HashMap<String, String> param){
        HashMap<String,String> parameterMap =new HashMap<String,String>();

        parameterMap.put("appid", appInfo.getAppId() );
        parameterMap.put("lang", appInfo.getLanguage() );
        parameterMap.put("chnl", appInfo.getChnl() );
        parameterMap.put("pkg", appInfo.getPackageName() );
        parameterMap.put("appver", appInfo.getAppVer() );
        parameterMap.put("dever", appInfo.getDever() );
        parameterMap.put("model", appInfo.getModel() );
        parameterMap.put("os", "android" );
        parameterMap.put("osver", appInfo.getOsVer() );

        if (param != null && param.size() > 0) {
            parameterMap.putAll(param);
        }

        HashMap<String,String> encodedParams = new HashMap<String,String>();
        encodedParams.put("ENVER",appInfo.getEncryptVersion());
        // Here the payload is the key=value string from getEncryptionData, not JSON. HashMap
        // iteration order is unspecified, so the pair order inside it is not fixed.
        encodedParams.put("ENCODE_DATA",TypeUtil.ObjectToString(UserAppEnv.getAppEnv().jniCall("3",getEncryptionData(ctx,parameterMap))));

        return encodedParams;
    }

    /**
     * Joins every entry as key=value separated by ampersands. For example, a map holding a=1 and
     * b=2 gives a=1&b=2 or b=2&a=1, depending on the map's iteration order. Values are not
     * URL-escaped.
     */
    public static String getEncryptionData( Context ctx,HashMap<String,String> dataMap){

        StringBuffer str=new StringBuffer();

        Iterator<Map.Entry<String, String>> iter = dataMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String keyString = entry.getKey();
            String valueString = entry.getValue();
            str.append(keyString).append("=").append(valueString).append("&");
        }
        // Drops the trailing ampersand. getHttpHeard always passes at least its nine fixed fields,
        // so one is present to remove.
        str.delete(str.lastIndexOf("&"),str.length());

        return str.toString();

    }

}
