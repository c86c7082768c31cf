/*
 * Extends UserApp with networking: it picks and stores the server address, builds request URLs,
 * keeps session and cookie state, and wraps a response cache. initServerAddr fills the static
 * serverAddr from a string-array resource, and every URL builder derives from it through
 * getServerUrl, so it must run before any request URL is built. Session and cookie setters update
 * both an instance field and userProps and then save; saveUserInfo and restoreUserInfo keep those
 * fields and userProps in step. Cache calls all go through one CacheUtil that is created lazily
 * and closed on exit.
 */
package com.weltaria.common.net;

import android.content.SharedPreferences;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.UserAppEnv;
import com.weltaria.common.helpers.UrlParseres;
import com.weltaria.common.utils.TypeUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetUserApp extends UserApp {
	/**
	 * Static, so one address is shared by every instance; it holds only the host part, because
	 * getServerUrl adds the scheme and trailing slash.
	 */
	protected static String serverAddr = "" ;
	/**
	 * Newline-joined list of every entry in the servers_list resource, rebuilt on each
	 * initServerAddr call.
	 */
	public static String serverAddrList="";
	public static String serverSwitchList="";
	private static boolean autoSetServer = false;  //标识 服务器地址 是否是自动设定的
    public static String networkType = "cmnet";
    public static int timeoutConnection = 20000;
    public static int timeoutSocket = 90000;
    /**
     * Durations in milliseconds, each a count of minutes times 60000; the long literal makes the
     * last multiplication long, and in DECADE the int product 10*365*24*60 = 5,256,000 fits before
     * it.
     */
    public static final long CAHCE_EXPIRE_TIME_IMMEDIA = 0l;
    public static final long CAHCE_EXPIRE_TIME_MINUTE = 60000l;
    public static final long CAHCE_EXPIRE_TIME_SHORT = 5*60000l;
    public static final long CAHCE_EXPIRE_TIME_HALFHOUR = 30*60000l;
    public static final long CAHCE_EXPIRE_TIME_HOUR = 60*60000l;
    public static final long CAHCE_EXPIRE_TIME_TWOHOURS = 2*60*60000l;
    public static final long CAHCE_EXPIRE_TIME_HALFDAY = 12*60*60000l;
    public static final long CAHCE_EXPIRE_TIME_DAY = 24*60*60000l;
    public static final long CAHCE_EXPIRE_TIME_WEEK = 7*24*60*60000l;
    public static final long CAHCE_EXPIRE_TIME_MONTH = 30*24*60*60000l;
    public static final long CAHCE_EXPIRE_TIME_YEAR = 365*24*60*60000l;
    public static final long CAHCE_EXPIRE_TIME_DECADE = 10*365*24*60*60000l;
    /**
     * Parallel to cacheExpNames: index i of each array describes the same duration, and
     * getCacheExpireTm depends on both arrays keeping the same order and length.
     */
    public static final long[] cacheExpTms={CAHCE_EXPIRE_TIME_IMMEDIA
                    ,CAHCE_EXPIRE_TIME_MINUTE
                    ,CAHCE_EXPIRE_TIME_SHORT
                    ,CAHCE_EXPIRE_TIME_HALFHOUR
                    ,CAHCE_EXPIRE_TIME_HOUR
                    ,CAHCE_EXPIRE_TIME_TWOHOURS
                    ,CAHCE_EXPIRE_TIME_HALFDAY
                    ,CAHCE_EXPIRE_TIME_DAY
                    ,CAHCE_EXPIRE_TIME_WEEK
                    ,CAHCE_EXPIRE_TIME_MONTH
                    ,CAHCE_EXPIRE_TIME_YEAR
                    ,CAHCE_EXPIRE_TIME_DECADE};
    public static final String[] cacheExpNames={"IMMEDIA"
                    ,"MINUTE"
                    ,"SHORT"
                    ,"HALFHOUR"
                    ,"HOUR"
                    ,"TWOHOURS"
                    ,"HALFDAY"
                    ,"DAY"
                    ,"WEEK"
                    ,"MONTH"
                    ,"YEAR"
                    ,"DECADE"};
    /**
     * Mirrored in userProps under JSESSIONID, as usessionId is under USESSIONID; saveUserInfo
     * copies both fields back before saving.
     */
    public String sessionId="";
    protected String loginETCookie=null;
    public String loginMXCookie="";
    public String clientInfo=null;
    /**
     * Decimal counter kept as a string and advanced by getNewUsessionId.
     */
    public String usessionId="" ;
    public static UserApp curApp(){
        return curApp_2();
    }
    
    public static boolean isAutoSetServer() {
		return autoSetServer;
	}

	public static void setAutoSetServer(boolean autoSetServer) {
		NetUserApp.autoSetServer = autoSetServer;
	}
    /**
     * Throws ClassCastException if the current app is a plain UserApp rather than a NetUserApp.
     */
    public static NetUserApp curApp_2(){
        return (NetUserApp)UserApp.curApp(null);
    }

    @Override
    public void initApp() {
        LogD("app init...");
        // Sets the global app context before the JNI call and the URL parser setup, so both run
        // with this instance registered.
        UserAppEnv.appContext = this;
        UserAppEnv.getAppEnv().jniCall("2","1");
        new UrlParseres().init();
        LogD("app init End...");
    }
    public void resetNetLogs(){
        NetUtil.resetNetLogs();
    }

    /**
     * Example: entries {"h1:80","h2:80"} give serverAddrList "h1:80\nh2:80" and serverAddr
     * "h1:80". With an empty array, "".split("\n") yields one empty string, so serverAddr becomes
     * "".
     */
    public void initServerAddr() {
        String[]servers_list = getResources().getStringArray(R.array.servers_list);
        serverAddrList = "";
        for(String tmp:servers_list){
            if(serverAddrList.length()>0) serverAddrList=serverAddrList+"\n"+tmp;
            else serverAddrList = tmp;
        }
        serverSwitchList = serverAddrList;

        String[] svs = serverAddrList.split("\n");
        if(svs.length>0) serverAddr = svs[0];
        // Release builds always save the first entry, overwriting any stored choice; debug builds
        // keep a previously saved non-empty address instead.
        if(!isDebugVersion()) setServerAddr(serverAddr);
        else{
            String sv = curApp_2().getSharePrefParamValue("serverAddr","") ;
            if(sv!=null && sv.length()>0) serverAddr = sv ;
        }
    }
    public static String getServerAddr(){
        return serverAddr;
    }
    /**
     * Static, but it saves through the current app instance, so the app must already exist.
     */
    public static void setServerAddr(String sv){
        serverAddr = sv ;
        curApp_2().setSharePrefParamValue("serverAddr",serverAddr);
    }
    public String getServerUrl(){
        return "http://"+serverAddr+"/";
    }
    public String getCtServerUrl(){
        return getServerUrl();
    }
    public String getCtServerUrl_ne(){
        String res = getCtServerUrl();
        return res.substring(0,res.length()-1);
    }
    /**
     * Appends client-identification query parameters without URL encoding; only clientinfo in
     * getCtSignOnUrl is encoded.
     */
    public String getCtServerCvUrl(){
        return getCtServerUrl()+"cvData.do?isWM=1"
                +"&"+"dataver"+"="+getDataVersion()
                +"&"+"clientver"+"="+getVersionName(null)
                +"&"+"clientid"+"="+getDeviceId(true)
                +"&"+"clienttype"+"="+getAppType()
                +"&"+"clientmac"+"="+getLocalMacAddress()
                +"&"+"clientcpu"+"="+getCpuId()
                +"&"+"clientimei"+"="+getIMEI()
                +"&"+"clientimsi"+"="+getIMSI();
    }
    public String getCtServerCvtUrl(){
        return getCtServerUrl()+"cvtData.do?isWM=1"
                +"&"+"dataver"+"="+getDataVersion()
                +"&"+"clientver"+"="+getVersionName(null)
                +"&"+"clientid"+"="+getDeviceId(true)
                +"&"+"clienttype"+"="+getAppType()
                +"&"+"clientmac"+"="+getLocalMacAddress()
                +"&"+"clientcpu"+"="+getCpuId()
                +"&"+"clientimei"+"="+getIMEI()
                +"&"+"clientimsi"+"="+getIMSI();
    }
    /**
     * Unlike the sign-off and data URLs, this one is relative and carries no server prefix.
     */
    public String getCtSignOnUrl(){
        return "signon.do?isWM=1"
                +"&"+"dataver"+"="+getDataVersion()
                +"&"+"clientver"+"="+getVersionName(null)
                +"&"+"clientid"+"="+getDeviceId(true)
                +"&"+"clienttype"+"="+getAppType()
                +"&"+"clientmac"+"="+getLocalMacAddress()
                +"&"+"clientcpu"+"="+getCpuId()
                +"&"+"clientimei"+"="+getIMEI()
                +"&"+"clientimsi"+"="+getIMSI()
                +"&"+"clientinfo"+"="+ NetUtil.urlEncode(getPhoneInfo());
    }
    public String getCtSignOffUrl(){
        return getCtServerUrl()+"signoff.do?isWM=1"
                +"&"+"dataver"+"="+getDataVersion()
                +"&"+"clientver"+"="+getVersionName(null)
                +"&"+"clientid"+"="+getDeviceId(true)
                +"&"+"clienttype"+"="+getAppType()
                +"&"+"clientmac"+"="+getLocalMacAddress()
                +"&"+"clientcpu"+"="+getCpuId()
                +"&"+"clientimei"+"="+getIMEI()
                +"&"+"clientimsi"+"="+getIMSI();
    }
    /**
     * Plain substring match anywhere in the URL, covering the four endpoint paths built above; a
     * null url throws NullPointerException.
     */
    public static boolean isCtReqUrl(String url){
        return url.indexOf("signon.do?")>-1 || url.indexOf("signoff.do?")>-1
                || url.indexOf("cvData.do?")>-1 || url.indexOf("cvtData.do?")>-1;
    }
    /**
     * Returns null for any type other than "CV" or "CVT", compared case-sensitively.
     */
    public String getSystemUrl(String tp){
        String res = null ;
        if(tp.equals("CV")) res = getCtServerCvUrl();
        else if(tp.equals("CVT")) res = getCtServerCvtUrl();
        return res;
    }
    public String getCtServerUploadUrl(){
        return getCtServerUrl()+"uploadFile.do?isWM=1"
                +"&"+"dataver"+"="+getDataVersion()
                +"&"+"clientver"+"="+getVersionName(null)
                +"&"+"clientid"+"="+getDeviceId(true)
                +"&"+"clienttype"+"="+getAppType()
                +"&"+"clientmac"+"="+getLocalMacAddress()
                +"&"+"clientcpu"+"="+getCpuId()
                +"&"+"clientimei"+"="+getIMEI()
                +"&"+"clientimsi"+"="+getIMSI();
    }
    public String getCtServerDownloadUrl(){
        return getCtServerUrl()+"downloadFile.do?isWM=1"
                +"&"+"dataver"+"="+getDataVersion()
                +"&"+"clientver"+"="+getVersionName(null)
                +"&"+"clientid"+"="+getDeviceId(true)
                +"&"+"clienttype"+"="+getAppType()
                +"&"+"clientmac"+"="+getLocalMacAddress()
                +"&"+"clientcpu"+"="+getCpuId()
                +"&"+"clientimei"+"="+getIMEI()
                +"&"+"clientimsi"+"="+getIMSI();
    }
    /**
     * Any failure, including Errors, leaves networkType empty rather than keeping the previous
     * value.
     */
    public void checkNetworkType(){
        try{
            networkType = NetUtil.checkNetworkType(this);
        }catch(Throwable ex){
            networkType="";
        }
    }
    @Override
    public void doAppExit() {
        // Releases network objects and closes the cache before the superclass exit. Nulling
        // cacheUtil means a later getCacheUtil builds a fresh one.
        NetUtil.releaseNetObjs();
        if(cacheUtil!=null) {
            cacheUtil.close();
            cacheUtil=null;
        }
        super.doAppExit();
    }

    @Override
    public void initDefUserProps() {
        // Values mix Integer and String; readers go through getUserPropValue, which converts each
        // to a string.
        userProps.clear();
        userProps.put("USERID",0);
        userProps.put("USERNAME","guest");
        userProps.put("REALNAME", "游客");
        userProps.put("PHONENUM","");
        userProps.put("PASSWORD","");
        userProps.put("SAVEPWD","0");
        userProps.put("LOGGEDIN","0");
        userProps.put("ROLENAMES","");
        userProps.put("ORGID",1);
        userProps.put("DEPTID",1);
        userProps.put("ORGNAME","");
        userProps.put("DEPTNAME","");
        userProps.put("DEPTFULLNAME","");
        userProps.put("MXCOOKIE","");
        loginMXCookie = "";
    }
    public String getLoginETCookie(){
        if(loginETCookie==null) loginETCookie = getAppType()+"@"+getVersionName(null);
        return loginETCookie;
    }
    public void setLoginMXCookie(String sv){
        loginMXCookie = sv ;
        userProps.put("MXCOOKIE",loginMXCookie) ;
        saveUserInfo();
    }
    /**
     * Each session setter saves right away, so userProps and stored info match the field after the
     * call.
     */
    public void setLoginSessionId(String sv){
        sessionId = sv ;
        userProps.put("JSESSIONID",sessionId) ;
        saveUserInfo();
    }
    public void setUSessionId(String id){
        usessionId = id ;
        userProps.put("USESSIONID",usessionId);
        saveUserInfo();
    }
    public void clearSessionId(){
        usessionId = "" ;
        userProps.put("USESSIONID","");
        sessionId = "" ;
        userProps.put("JSESSIONID",sessionId) ;
        saveUserInfo();
    }
    /**
     * Reads only the keys already present in userProps, all as strings. Returns early when no
     * USERNAME is stored.
     */
    public void loadUserInfo(){
        SharedPreferences user_sp = getSharedPreferences("USER_INFO",MODE_PRIVATE);
        String user = user_sp.getString("USERNAME",null) ;
        if(user==null || user.length()==0) return ;
        Map<String,Object> tmp = new HashMap<String,Object>();
        for(String k:userProps.keySet()){
            String v = user_sp.getString(k,"") ;
            tmp.put(k,v) ;
        }
        // Stored values replace the defaults only when both SAVEPWD and LOGGEDIN are "1";
        // otherwise userProps is left unchanged.
        if("1".equals(tmp.get("SAVEPWD")) && "1".equals(tmp.get("LOGGEDIN"))){
            userProps.putAll(tmp);
            loginMXCookie = (String)userProps.get("MXCOOKIE") ;
        }
    }
    @Override
    public void saveUserInfo(){
        // Copies the live session fields in first, so the superclass saves their latest values.
        userProps.put("JSESSIONID",sessionId) ;
        userProps.put("USESSIONID",usessionId) ;
        super.saveUserInfo();
    }
    public boolean isLoggedIn(){
        return "1".equals(userProps.get("LOGGEDIN"));
    }
    public void setIsLoggedIn(boolean val){
        if(val) userProps.put("LOGGEDIN","1");
        else userProps.put("LOGGEDIN","0");
    }
    public String getUserName(){
        return getUserPropValue("USERNAME");
    }
    public String getUserRealName(){
        return getUserPropValue("REALNAME");
    }
    public String getUserPhoneNum(){
        String res = getUserPropValue("PHONENUM");
        // Turns a null into "", so callers always get a string.
        if(res==null) res="";

        return res;
    }
    @Override
    public int getUserId(){
        // USERID may be stored as Integer or String; ObjectToInt handles either form.
        return TypeUtil.ObjectToInt(getUserPropValue("USERID"));
    }
    public String getUserPropValue(String name){
        return TypeUtil.ObjectToString(userProps.get(name));
    }
    public String  getUrlData(String url){
        return getUrlData(url,null);
    }
    public String getUrlData(String url,Map<String,Object> params){
        return NetUtil.getUrlData(url,params,this);
    }
    public JSONObject getUrlJsonData(String url,Map<String,Object> params,long expireTm){
        return NetUtil.getUrlJsonData(url,params,this,expireTm);
    }
    public JSONObject getCvtList(int cvtId,String param){
        // Normalizes the extra query text: null gives "", "a=1" gives "&a=1", and "&a=1" stays as
        // it is. Example result: "...cvtData.do?...&cvtid=5&a=1", cached for one minute.
        if(param==null) param="";
        else if(param.length()>0 && !param.startsWith("&")) param="&"+param ;
        return NetUtil.getUrlJsonData(getSystemUrl("CVT")+"&cvtid="+Integer.toString(cvtId)+param
                ,null,this,NetUserApp.CAHCE_EXPIRE_TIME_MINUTE);
    }
    public JSONObject getCvData(int cvId,String param){
        if(param==null) param="";
        else if(param.length()>0 && !param.startsWith("&")) param="&"+param ;
        // The parameter name here is "cvId", with different case from "cvtid" in getCvtList.
        return NetUtil.getUrlJsonData(getSystemUrl("CV")+"&cvId="+Integer.toString(cvId)+param
                ,null,this,NetUserApp.CAHCE_EXPIRE_TIME_MINUTE);
    }
    /**
     * Names match case-insensitively, so "hour" returns 3,600,000; any other text goes to
     * ObjectToLong, so "5000" gives 5000.
     */
    public static long getCacheExpireTm(String name){
        for(int i=0;i<cacheExpNames.length;i++){
            if(cacheExpNames[i].equalsIgnoreCase(name)) {
                return cacheExpTms[i] ;
            }
        }
        return TypeUtil.ObjectToLong(name) ;
    }
    CacheUtil  cacheUtil = null ;
    public CacheUtil getCacheUtil(){
        // Created on first use and shared by every cache method below.
        if(cacheUtil==null) cacheUtil = new CacheUtil(this);
        return cacheUtil ;
    }
    public Object executeCacheUrl(String url,Map<String,Object> fieldMap){
        return getCacheUtil().executeCacheUrl(url,fieldMap) ;
    }
    public Object executeCacheUrl(String url){
        return getCacheUtil().executeCacheUrl(url);
    }
    public boolean isCacheTableInited(String table){
        return getCacheUtil().isTableInited(table);
    }
    public void putToCache(String table,String tp,String key,Object value,long expireTm){
        getCacheUtil().putToCache(table,tp,key,value,expireTm);
    }
    public Object getFromCache(String table,String key){
        return getCacheUtil().getFromCache(table,key);
    }
    public void removeFromCache(String table,String tp,String key){
        getCacheUtil().removeFromCache(table, tp, key);
    }
    public Object getCommonCache(String key){
        return getFromCache("ct_common_cache",key);
    }
    public void putCommonCache(String key,Object value){
        // Stores in the common table with a null type and an expiry of 0, the same value as
        // CAHCE_EXPIRE_TIME_IMMEDIA.
        putToCache("ct_common_cache",null,key,value,0l);
    }
    @Override
    public void restoreUserInfo(){
        super.restoreUserInfo();
        // Runs after the superclass refills userProps, so the cookie and session fields are taken
        // from the restored values.
        loginMXCookie = TypeUtil.ObjectToString(userProps.get("MXCOOKIE"));
        sessionId = TypeUtil.ObjectToString(userProps.get("JSESSIONID"));
        usessionId =  TypeUtil.ObjectToString(userProps.get("USESSIONID"));
    }
    /**
     * Synchronized so that concurrent callers each get a distinct value. An empty or non-numeric
     * usessionId counts as 0, so the first id is "1", and "41" becomes "42". The new value reaches
     * userProps on the next saveUserInfo.
     */
    public synchronized String getNewUsessionId(){
        long id = TypeUtil.ObjectToLongDef(usessionId,0l);
        id++ ;
        usessionId = TypeUtil.ObjectToString(id);
        return usessionId;
    }
    @Override
    public void clearSaveAppInfo(){
        super.clearSaveAppInfo();
        // clearSessionId saves as well, so the cleared session ids are also stored.
        clearSessionId();
    }
}
