package com.weltaria.common.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.utils.AppRuntimeException;
import com.weltaria.common.utils.TypeUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 数据缓存（SQLite）：每个缓存表按 键 保存一个值，带分类（tp）和过期时间
 */
public class CacheUtil extends SQLiteOpenHelper {
    private static final String DB_NAME = "ct_cache.db";
    /**
     * Only tables found to exist are remembered; a missing table is looked up again on each call.
     */
    private final Set<String> initedTables = new HashSet<String>();

    public CacheUtil(NetUserApp app) {
        super(app, DB_NAME, null, 1);
    }

    /**
     * The database starts with no tables; initTable creates each one on first write.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 表名只能是标识符（表名不能作为SQL参数） */
    private static String checkTableName(String table) {
        // The name is concatenated into SQL, so it may contain only letters, digits and
        // underscores and must not start with a digit.
        if (table == null || !table.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new AppRuntimeException("缓存表名不合法：" + table);
        }
        return table;
    }

    /**
     * 缓存表是否已建立
     */
    public synchronized boolean isTableInited(String table) {
        if (initedTables.contains(table)) return true;
        Cursor c = getReadableDatabase().rawQuery("select name from sqlite_master where type='table' and name=?",
                new String[] { checkTableName(table) });
        try {
            // A name is added only when sqlite_master lists it.
            if (c.moveToFirst()) initedTables.add(table);
        } finally {
            c.close();
        }
        return initedTables.contains(table);
    }

    /**
     * Not synchronized itself; its caller putToCache holds the lock.
     */
    private void initTable(String table) {
        if (isTableInited(table)) return;
        // "if not exists" lets this succeed when the table exists but was not yet recorded in the
        // set.
        getWritableDatabase().execSQL("create table if not exists " + checkTableName(table)
                + " (ckey text primary key, tp text, value text, puttm integer, expiretm integer)");
        initedTables.add(table);
    }

    /**
     * 写入缓存
     * 
     * @param tp
     *            分类，可为null
     * @param expireTm
     *            有效时长（毫秒），<=0 为不过期
     */
    public synchronized void putToCache(String table, String tp, String key, Object value, long expireTm) {
        initTable(table);
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("ckey", key);
        cv.put("tp", tp);
        cv.put("value", TypeUtil.ObjectToString(value));
        cv.put("puttm", now);
        // Example: an expireTm of 60000 at time T stores T+60000; zero or negative stores 0, which
        // means no expiry.
        cv.put("expiretm", expireTm > 0 ? now + expireTm : 0);
        // CONFLICT_REPLACE overwrites the row with the same ckey and resets its tp, put time and
        // expiry.
        getWritableDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 读取未过期的缓存，没有时返回null（过期的同时删除）
     */
    public synchronized Object getFromCache(String table, String key) {
        if (!isTableInited(table)) return null;
        Cursor c = getReadableDatabase().rawQuery("select value, expiretm from " + table + " where ckey=?",
                new String[] { key });
        try {
            if (!c.moveToFirst()) return null;
            long exp = c.getLong(1);
            // Expired rows are deleted lazily when read; a row whose expiry equals the current
            // millisecond already counts as expired.
            if (exp > 0 && exp <= System.currentTimeMillis()) {
                getWritableDatabase().delete(table, "ckey=?", new String[] { key });
                return null;
            }
            // Values come back as strings, because putToCache stores the text form of any value.
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * 删除缓存：key 为 null 时删除整个分类 tp，tp 也为 null 时清空表
     */
    public synchronized void removeFromCache(String table, String tp, String key) {
        if (!isTableInited(table)) return;
        // Precedence is key, then tp, then the whole table; a given key deletes its row whatever
        // the row's tp.
        if (key != null) {
            getWritableDatabase().delete(table, "ckey=?", new String[] { key });
        } else if (tp != null) {
            getWritableDatabase().delete(table, "tp=?", new String[] { tp });
        } else {
            getWritableDatabase().delete(table, null, null);
        }
    }

    public Object executeCacheUrl(String url) {
        return executeCacheUrl(url, null);
    }

    /**
     * 执行缓存URL：cache://表名/操作/?key=..&tp=..&value=..&expireTm=..
     * 操作：get（返回值）、put（值取 value 参数，没有时取 fieldMap 的 JSON）、remove、inited（表是否已建立）
     */
    public Object executeCacheUrl(String url, Map<String, Object> fieldMap) {
        if (url == null || !url.startsWith("cache://")) {
            throw new AppRuntimeException("不支持的缓存URL：" + url);
        }
        String path = url.substring(8);
        int po = path.indexOf('?');
        if (po >= 0) path = path.substring(0, po);
        String[] parts = path.split("/");
        String table = parts[0];
        String op = parts.length > 1 ? parts[1] : "get";
        String key = CtUrlHelper.getUrlParamValue(url, "key");
        String tp = CtUrlHelper.getUrlParamValue(url, "tp");
        if ("get".equals(op)) {
            return getFromCache(table, key);
        } else if ("put".equals(op)) {
            Object value = CtUrlHelper.getUrlParamValue(url, "value");
            // Without a value parameter, the field map is stored as JSON text; with neither, value
            // stays null.
            if (value == null && fieldMap != null) value = new JSONObject(fieldMap).toString();
            String exp = CtUrlHelper.getUrlParamValue(url, "expireTm");
            // Without expireTm the entry never expires; otherwise NetUserApp.getCacheExpireTm
            // converts the text.
            putToCache(table, tp, key, value, exp == null ? 0 : NetUserApp.getCacheExpireTm(exp));
            return value;
        } else if ("remove".equals(op)) {
            removeFromCache(table, tp, key);
            return Boolean.TRUE;
        } else if ("inited".equals(op)) {
            return isTableInited(table);
        }
        throw new AppRuntimeException("不支持的缓存操作：" + op);
    }
}
