/*
 * Performs HTTP requests with HttpURLConnection, with a JSON parse and a SQLite cache on top.
 * getUrlData does a GET or a form POST, and sends and updates session cookies for the app's own
 * service URLs. It records each open connection in runningConns under its URL, so stopNetUrl and
 * releaseNetObjs can disconnect it from another thread. getUrlJsonDataEx picks cache or network by
 * the bits of cacheMode and parses the body. A non-empty errorMessage field in the body becomes an
 * exception. netLogs gets one line for each response code or failure.
 */
package com.weltaria.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weltaria.common.UserApp;
import com.weltaria.common.utils.AppRuntimeException;
import com.weltaria.common.utils.EncryptUtil;
import com.weltaria.common.utils.TypeUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络访问帮助类（HttpURLConnection）
 */
public class NetUtil {
    /** 通用url数据的缓存表 */
    public static final String URL_CACHE_TABLENAME = "ct_url_cache";
    /** 缓存模式位：有未过期的缓存时直接使用缓存 */
    public static final int CACHE_MODE_READ = 1;
    /** 缓存模式位：访问网络，并把结果写入缓存；模式0为只访问网络、不用缓存 */
    public static final int CACHE_MODE_NET_WRITE = 4;

    /** 正在访问的连接，stopNetUrl 用 */
    private static final Map<String, HttpURLConnection> runningConns = new HashMap<String, HttpURLConnection>();
    /** 最近的访问记录（url 与结果），resetNetLogs 清空 */
    public static final List<String> netLogs = new ArrayList<String>();

    /**
     * 读取url的数据：params 为空时GET，否则以表单POST
     */
    public static String getUrlData(String url, Map<String, Object> params, NetUserApp app) {
        // Every failure leaves as AppRuntimeException: a non-200 status is rethrown unchanged, and
        // any other exception is logged and wrapped with its message.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(NetUserApp.timeoutConnection);
            conn.setReadTimeout(NetUserApp.timeoutSocket);
            // 登录/数据服务的请求带上会话（JSESSIONID、USESSIONID）
            boolean ctReq = app != null && NetUserApp.isCtReqUrl(url);
            // Example: with both ids set the header is "JSESSIONID=a; USESSIONID=b"; with neither
            // set, no Cookie header is sent.
            if (ctReq) {
                String ck = "";
                if (app.sessionId != null && app.sessionId.length() > 0) ck = "JSESSIONID=" + app.sessionId;
                if (app.usessionId != null && app.usessionId.length() > 0)
                    ck += (ck.length() > 0 ? "; " : "") + "USESSIONID=" + app.usessionId;
                if (ck.length() > 0) conn.setRequestProperty("Cookie", ck);
            }
            // A second request to the same URL replaces the first entry, so stopNetUrl reaches
            // only the later connection.
            synchronized (runningConns) {
                runningConns.put(url, conn);
            }
            // An empty map sends a plain GET, just like null.
            if (params != null && params.size() > 0) {
                StringBuilder body = new StringBuilder();
                for (String k : params.keySet()) {
                    if (body.length() > 0) body.append('&');
                    // Keys and values are URL-encoded as UTF-8 and joined with '&'.
                    String v = TypeUtil.ObjectToString(params.get(k));
                    body.append(urlEncode(k)).append('=').append(urlEncode(v));
                }
                byte[] data = body.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
            }
            int code = conn.getResponseCode();
            // Every status, error codes included, is logged before it is checked.
            addNetLog(url + " " + code);
            if (code != HttpURLConnection.HTTP_OK) {
                throw new AppRuntimeException("网络访问出错：" + code);
            }
            if (ctReq) {
                // Only one Set-Cookie value is read; a JSESSIONID that differs from the current
                // one replaces the app's login session.
                String sid = getCookieValue(conn.getHeaderField("Set-Cookie"), "JSESSIONID");
                if (sid != null && !sid.equals(app.sessionId)) app.setLoginSessionId(sid);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            is.close();
            // The body is decoded as UTF-8, whatever charset the server declares.
            return bos.toString("UTF-8");
        } catch (AppRuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            addNetLog(url + " " + ex);
            throw new AppRuntimeException("网络连接失败：" + ex.getMessage(), ex);
        } finally {
            synchronized (runningConns) {
                // The identity check keeps a newer connection to the same URL registered.
                if (runningConns.get(url) == conn) runningConns.remove(url);
            }
            if (conn != null) conn.disconnect();
        }
    }

    private static String getCookieValue(String cookie, String name) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            part = part.trim();
            // Example: "JSESSIONID=x; Path=/" with name JSESSIONID gives x; matching is
            // case-sensitive.
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }

    /**
     * 读取url的JSON数据，expireTm>0 且无POST参数时使用缓存
     */
    public static JSONObject getUrlJsonData(String url, Map<String, Object> params, NetUserApp app, long expireTm) {
        // Caching applies only to requests without POST parameters and with a positive lifetime,
        // which select mode 5; all others use mode 0.
        int cacheMode = (expireTm > 0 && (params == null || params.size() == 0))
                ? CACHE_MODE_READ | CACHE_MODE_NET_WRITE : 0;
        return getUrlJsonDataEx(URL_CACHE_TABLENAME, null, url, params, app, expireTm, cacheMode);
    }

    /**
     * 读取url的JSON数据（带缓存）
     * 
     * @param table
     *            缓存表名
     * @param key
     *            缓存分类（比如 cvId=123），用于成批清除
     * @param cacheMode
     *            0：只访问网络；1：只读未过期的缓存（无缓存返回null）；4：访问网络并写缓存；5：先读缓存，无缓存时访问网络并写缓存
     * @throws AppRuntimeException
     *             服务端返回 {"errorMessage": "..."} 时，内容为该信息
     */
    public static JSONObject getUrlJsonDataEx(String table, String key, String url, Map<String, Object> params,
            NetUserApp app, long expireTm, int cacheMode) {
        // A cache hit is parsed exactly like a network response, so a cached body with
        // errorMessage also throws.
        if (app == null) app = NetUserApp.curApp_2();
        if ((cacheMode & CACHE_MODE_READ) != 0) {
            // The request URL is the cache key for both the read and the write.
            Object o = app.getFromCache(table, url);
            if (o != null) return parseJson(o.toString());
            if ((cacheMode & CACHE_MODE_NET_WRITE) == 0) return null;
        }
        String res = getUrlData(url, params, app);
        JSONObject json = parseJson(res);
        // Only a body that parsed without errorMessage reaches this write, because parseJson
        // throws first. A non-positive expireTm skips the write even in mode 4.
        if ((cacheMode & CACHE_MODE_NET_WRITE) != 0 && expireTm > 0) {
            app.putToCache(table, key, url, res, expireTm);
        }
        return json;
    }

    private static JSONObject parseJson(String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException ex) {
            throw new AppRuntimeException("返回数据格式错误：" + ex.getMessage());
        }
        // A missing or empty errorMessage counts as success.
        String err = json.optString("errorMessage", "");
        if (err.length() > 0) {
            throw new AppRuntimeException(err);
        }
        return json;
    }

    public static boolean isConnect(Context ctx) {
        // A null context falls back to the application object.
        if (ctx == null) ctx = UserApp.curApp();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 当前网络类型：wifi，移动网络的接入点名（缺省cmnet），无网络时为空串
     */
    public static String checkNetworkType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
        String apn = info.getExtraInfo();
        // A mobile network without extra info is reported as cmnet; any other name is lowercased.
        return (apn == null || apn.length() == 0) ? "cmnet" : apn.toLowerCase();
    }

    public static String urlEncode(String s) {
        // null encodes to the empty string, while urlDecode keeps null; on an encoding error
        // either method returns its input unchanged.
        if (s == null) return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static String urlDecode(String s) {
        if (s == null) return null;
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * 中止正在访问的url
     */
    public static void stopNetUrl(String url) {
        HttpURLConnection conn;
        synchronized (runningConns) {
            // The entry is removed under the lock and the connection is disconnected outside it.
            conn = runningConns.remove(url);
        }
        if (conn != null) conn.disconnect();
    }

    /**
     * url的校验码（MD5）
     */
    public static String getEncryptKey(String url) {
        try {
            // The same digest names the image cache files, so it must stay stable for a given URL.
            return EncryptUtil.getMD5String(url);
        } catch (Exception e) {
            throw new AppRuntimeException(e);
        }
    }

    private static void addNetLog(String log) {
        // The list locks on itself, the same monitor resetNetLogs uses; outside readers of the
        // public list need that lock too.
        synchronized (netLogs) {
            netLogs.add(log);
        }
    }

    public static void resetNetLogs() {
        synchronized (netLogs) {
            netLogs.clear();
        }
    }

    /**
     * 中止全部连接（应用退出时）
     */
    public static void releaseNetObjs() {
        List<HttpURLConnection> conns;
        synchronized (runningConns) {
            // Connections are copied and the map cleared under the lock, then disconnected outside
            // it.
            conns = new ArrayList<HttpURLConnection>(runningConns.values());
            runningConns.clear();
        }
        for (HttpURLConnection c : conns) {
            c.disconnect();
        }
    }
}
