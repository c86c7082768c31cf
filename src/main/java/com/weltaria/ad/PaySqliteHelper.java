/*
 * Stores payment orders in a local SQLite table and tracks each order's progress with two integer
 * flags: status (goods taken, set to 1 when the flow is closed) and serverStatus (1 after server
 * success, -1 after failure). insertPayData writes a new row stamped with the current time.
 * modifyPayStatus re-reads the row through queryAll, adjusts the flags from a PayStatus value and
 * writes them back. The three failure queries select rows whose status is still 0 by different
 * flag combinations. queryAll and modifyPayStatus reach the database through the shared instance,
 * so getInstance must run before them; exportDB copies the raw database file to the external
 * Download folder.
 */
package com.weltaria.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.weltaria.common.UserApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaySqliteHelper extends SQLiteOpenHelper {
	public final static String TAG = "PaySqlite";
	private static final int DB_VERSION = 2;
	private static final String DB_NAME = "DobestPay.db";
	private static final String TABLE_NAME = "PayInfo";
	/**
	 * Column names in table order; the create statement, the ContentValues keys and every cursor
	 * read index this array, so reordering it changes which column each index refers to.
	 */
	private static final String[] pay_table_field = { "orderNum", "pltOrderNum", "productId", "productPrice", "productDesc", "status", "serverStatus", "createTime","statusMsg" };
	/**
	 * orderNum is the primary key, so each order number is stored at most once; pltOrderNum,
	 * productId, productDesc and createTime are not null, status and serverStatus default to 0,
	 * and statusMsg may be null.
	 */
	private static final String create_table = "create table " + TABLE_NAME + "(" + pay_table_field[0] + " VARCHAR(128) PRIMARY KEY not null," + pay_table_field[1] + " VARCHAR(128) not null, " + pay_table_field[2] + " VARCHAR(128) not null, " + pay_table_field[3] + " REAL, "
			+ pay_table_field[4] + " VARCHAR(256) not null, " + pay_table_field[5] + " INTEGER default 0, " + pay_table_field[6] + " INTEGER default 0, " + pay_table_field[7] + " TEXT not null, "
			+ pay_table_field[8] + " VARCHAR(256) );";
	
	private static PaySqliteHelper instence = null;
	/**
	 * Lazily creates one shared helper under the class lock; later calls return that same helper
	 * whatever Context they pass.
	 */
	public synchronized static PaySqliteHelper getInstance(Context ctx) {
		if (instence == null) {
			instence = new PaySqliteHelper(ctx);
		}
		return instence;
	}

	public PaySqliteHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Lets callers open another database name or version with the same create and upgrade hooks;
	 * it does not set the shared instance.
	 */
	public PaySqliteHelper(Context ctx, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(ctx, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		UserApp.LogD(TAG, "创建数据库");
		// Runs only when the database file does not exist yet, so a fresh install gets the version
		// 2 schema with statusMsg already present.
		db.execSQL(create_table);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		UserApp.LogD(TAG, String.format("数据库老版本:%d,新版本:%d", oldVersion,newVersion));
		// A version 1 database lacks the statusMsg column; adding it keeps existing rows, which
		// get null in the new column, and any other old version is left unchanged.
		if (oldVersion == 1 && newVersion > 1) {
			String sql = String.format("ALTER TABLE '%s' ADD  '%s' VARCHAR(256) ", TABLE_NAME, pay_table_field[8]);
			db.execSQL(sql);
		}
	}

	/**
	 * Inserts one new row; createTime always comes from the clock, never from data. A duplicate
	 * orderNum or a null in a not-null column makes SQLiteDatabase.insert fail by returning -1,
	 * and that result is not passed back to the caller.
	 */
	public void insertPayData(PayData data) {
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(pay_table_field[0], data.orderNum); // 订单（订单号）
		cv.put(pay_table_field[1], data.pltOrderNum);
		cv.put(pay_table_field[2], data.productId);
		cv.put(pay_table_field[3], data.productPrice);
		cv.put(pay_table_field[4], data.productDesc);
		cv.put(pay_table_field[5], data.status);
		cv.put(pay_table_field[6], data.serverStatus);
		String createData = PaySqliteHelper.getNowDate().toString();
		cv.put(pay_table_field[7], createData);
		cv.put(pay_table_field[8], data.statusMsg);
		db.insert(TABLE_NAME, null, cv);
	}

	/**
	 * Payment events that modifyPayStatus maps onto the status and serverStatus columns; PAYSTART
	 * changes neither flag.
	 */
	public static enum PayStatus {
		PAYSTART, PAYFAIL, PAYSUCCESS, PAYOVER
	}


	/**
	 * Shorthand that keeps the stored statusMsg and platform order number, since empty strings are
	 * skipped below.
	 */
	public boolean modifyPayStatus(String orderNum, PayStatus status) {
		return modifyPayStatus(orderNum, status, "", "");
	}
	
	public boolean modifyPayStatus(String orderNum, PayStatus status, String statusMsg) {
		return modifyPayStatus(orderNum, status, statusMsg, "");
	}
	
	/**
	 * 根据支付状态更新订单，订单不存在时返回false
	 * @param orderNum
	 * @return
	 */
	public boolean modifyPayStatus(String orderNum, PayStatus status, String statusMsg, String platOrderID) {
		// Reads the current row so that unchanged columns are written back with their stored
		// values; the update below rewrites four columns from this copy.
		List<PayData> list = queryAll(orderNum);

		boolean ret = false;
		if (list.size() == 0) {
			UserApp.LogD(TAG, String.format("查询订单号%s为空", orderNum));
			return ret;
		}

		// orderNum is the primary key, so at most one row comes back.
		PayData data = list.get(0);

		// Example: a new row has status 0 and serverStatus 0. PAYSUCCESS sets serverStatus 1, so
		// the row now matches queryFailureAllOrder. A later PAYOVER sets status 1, which removes
		// it from every failure query. PAYFAIL closes the row at once with status 1 and
		// serverStatus -1.
		if (status.ordinal() == PayStatus.PAYFAIL.ordinal()) {
			data.status = 1;
			data.serverStatus = -1;
			UserApp.LogD(TAG, String.format("支付失败"));
		} else if (status.ordinal() == PayStatus.PAYSUCCESS.ordinal()) {
			data.serverStatus = 1;
			UserApp.LogD(TAG, String.format("服务器返回成功"));
		} else if (status.ordinal() == PayStatus.PAYOVER.ordinal()){
			data.status = 1;
			UserApp.LogD(TAG, String.format("游戏回调获取道具成功，支付过程结束"));
		}
		// The platform order number is filled in only when the stored one is null or empty, so an
		// existing value is never overwritten.
		if ((data.pltOrderNum == null || data.pltOrderNum.length() == 0) && platOrderID!= null && platOrderID.length() > 0) {
			data.pltOrderNum = platOrderID;
		}
		
		// A null or empty message keeps the previous statusMsg.
		if (statusMsg != null && statusMsg.length()>0) {
			data.statusMsg = statusMsg;
		}

		SQLiteDatabase db = instence.getWritableDatabase();
		String sql = "update " + TABLE_NAME + " set " + pay_table_field[1] + " = ?, " + pay_table_field[5] + " = ?, " + pay_table_field[6] + " = ?, " + pay_table_field[8] + " = ? where "
				+ pay_table_field[0] + " = ?";
		UserApp.LogD(TAG, String.format("sql:\n%s", sql));
		db.execSQL(sql, new Object[] { data.pltOrderNum, data.status, data.serverStatus, data.statusMsg, data.orderNum });
		// True means the row existed and the update was issued; it does not report how many rows
		// changed.
		ret = true;
		return ret;
	}

	/**
	 * 根据订单号查询
	 * 
	 * @param orderNum
	 * @return
	 */
	public List<PayData> queryAll(String orderNum) {
		// The read and its iteration run inside a transaction that is always marked successful,
		// since nothing is written.
		SQLiteDatabase db = instence.getReadableDatabase();
		db.beginTransaction();
		String sql = "select * from " + TABLE_NAME + " where " + pay_table_field[0] + " = ?";
		Cursor result = db.rawQuery(sql, new String[] { String.valueOf(orderNum) });
		List<PayData> list = new ArrayList<PayData>();
		// On an empty cursor moveToFirst leaves it after the last row, so the loop body never runs
		// and an empty list is returned.
		for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
			PayData data = new PayData();
			data.orderNum = result.getString(result.getColumnIndex(pay_table_field[0]));
			data.pltOrderNum = result.getString(result.getColumnIndex(pay_table_field[1]));
			data.productId = result.getString(result.getColumnIndex(pay_table_field[2]));
			// productPrice is stored as REAL but read back as float, so larger or finer prices
			// lose precision.
			data.productPrice = result.getFloat(result.getColumnIndex(pay_table_field[3]));
			data.productDesc = result.getString(result.getColumnIndex(pay_table_field[4]));
			data.status = result.getInt(result.getColumnIndex(pay_table_field[5]));
			data.serverStatus = result.getInt(result.getColumnIndex(pay_table_field[6]));
			data.createTime = result.getString(result.getColumnIndex(pay_table_field[7]));
			data.statusMsg = result.getString(result.getColumnIndex(pay_table_field[8]));
			list.add(data);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		result.close();
		return list;
	}

	/**
	 * 查询指定道具中status==0的订单
	 * 
	 * @param productId
	 * @return
	 */
	public List<PayData> queryFailureOrder(String productId) {
		SQLiteDatabase db = this.getReadableDatabase();
		db.beginTransaction();
		// Selects rows for one product whose status is still 0, whatever their serverStatus,
		// including rows that are still waiting for the server.
		String sql = "select * from " + TABLE_NAME + " where " + pay_table_field[2] + " = ? and " + pay_table_field[5] + " = 0";
		Cursor result = db.rawQuery(sql, new String[] { String.valueOf(productId) });
		List<PayData> list = new ArrayList<PayData>();
		for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
			PayData data = new PayData();
			data.orderNum = result.getString(result.getColumnIndex(pay_table_field[0]));// 订单号
			data.pltOrderNum = result.getString(result.getColumnIndex(pay_table_field[1]));
			data.productId = result.getString(result.getColumnIndex(pay_table_field[2]));// 道具id
			data.productPrice = result.getFloat(result.getColumnIndex(pay_table_field[3]));// 道具金额
			data.productDesc = result.getString(result.getColumnIndex(pay_table_field[4])); // 道具描述
			data.status = result.getInt(result.getColumnIndex(pay_table_field[5]));// 货物是否获取。
			data.serverStatus = result.getInt(result.getColumnIndex(pay_table_field[6]));// 服务器是否收到成功订单
			data.createTime = result.getString(result.getColumnIndex(pay_table_field[7]));// 订单创建时间
			data.statusMsg = result.getString(result.getColumnIndex(pay_table_field[8]));
			list.add(data);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		result.close();
		UserApp.LogD(TAG, String.format("查询%s失败订单，失败订单数为:%d", productId, list.size()));
		return list;
	}

	/**
	 * 查询status==0且serverStatus==1的订单
	 * 
	 * @return List<PayData>
	 */
	public List<PayData> queryFailureAllOrder() {
		SQLiteDatabase db = this.getReadableDatabase();
		db.beginTransaction();
		// status 0 with serverStatus 1 marks orders the server confirmed but whose goods were not
		// yet taken, meaning PAYSUCCESS was recorded without a later PAYOVER.
		String sql = "select * from " + TABLE_NAME + " where " + pay_table_field[5] + " = 0 and " + pay_table_field[6] + " = 1";
		Cursor result = db.rawQuery(sql, null);
		List<PayData> list = new ArrayList<PayData>();
		for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
			PayData data = new PayData();
			data.orderNum = result.getString(result.getColumnIndex(pay_table_field[0]));// 订单号
			data.pltOrderNum = result.getString(result.getColumnIndex(pay_table_field[1]));
			data.productId = result.getString(result.getColumnIndex(pay_table_field[2]));// 道具id
			data.productPrice = result.getFloat(result.getColumnIndex(pay_table_field[3]));// 道具金额
			data.productDesc = result.getString(result.getColumnIndex(pay_table_field[4])); // 道具描述
			data.status = result.getInt(result.getColumnIndex(pay_table_field[5]));// 货物是否获取。
			data.serverStatus = result.getInt(result.getColumnIndex(pay_table_field[6]));// 服务器是否收到成功订单
			data.createTime = result.getString(result.getColumnIndex(pay_table_field[7]));// 订单创建时间
			data.statusMsg = result.getString(result.getColumnIndex(pay_table_field[8]));
			list.add(data);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		result.close();
		UserApp.LogD(TAG, String.format("查询失败订单，失败订单数为:%d", list.size()));
		return list;
	}

	/**
	 * 查询status==0且serverStatus==0的订单，用作服务器补单
	 * 
	 * @return List<PayData>
	 */
	public List<PayData> queryFailureAllOrderUseToRestoreServer() {
		SQLiteDatabase db = this.getReadableDatabase();
		db.beginTransaction();
		// status 0 with serverStatus 0 marks orders that the server has not confirmed and that
		// were never closed; PAYFAIL rows have status 1 and so are excluded.
		String sql = "select * from " + TABLE_NAME + " where " + pay_table_field[5] + " = 0 and " + pay_table_field[6] + " = 0";
		Cursor result = db.rawQuery(sql, null);
		List<PayData> list = new ArrayList<PayData>();
		for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
			PayData data = new PayData();
			data.orderNum = result.getString(result.getColumnIndex(pay_table_field[0]));// 订单号
			data.pltOrderNum = result.getString(result.getColumnIndex(pay_table_field[1]));
			data.productId = result.getString(result.getColumnIndex(pay_table_field[2]));// 道具id
			data.productPrice = result.getFloat(result.getColumnIndex(pay_table_field[3]));// 道具金额
			data.productDesc = result.getString(result.getColumnIndex(pay_table_field[4])); // 道具描述
			data.status = result.getInt(result.getColumnIndex(pay_table_field[5]));// 货物是否获取。
			data.serverStatus = result.getInt(result.getColumnIndex(pay_table_field[6]));// 服务器是否收到成功订单
			data.createTime = result.getString(result.getColumnIndex(pay_table_field[7]));// 订单创建时间
			data.statusMsg = result.getString(result.getColumnIndex(pay_table_field[8]));
			list.add(data);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		result.close();
		UserApp.LogD(TAG, String.format("查询失败订单，失败订单数为:%d", list.size()));
		return list;
	}

	public static String getNowDate() {
		Date currentTime = new Date();
		// A new formatter is made on each call; the zero-padded 24-hour pattern makes these
		// strings sort in time order when compared as text.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	public static void exportDB(Context ctx) {
		if (ctx != null) {
			// The path is where SQLiteOpenHelper keeps DB_NAME; nothing is exported when ctx is
			// null or the file does not exist yet.
			File file = ctx.getDatabasePath(DB_NAME);

			if (file.exists()) {
				File sd = Environment.getExternalStorageDirectory();
				String dir = "/Download/";
				// The copy goes to Download on external storage under the same file name, and
				// opening the output stream truncates any earlier export.
				File outFile = new File(sd.getAbsolutePath() + dir, DB_NAME);
				FileInputStream fis = null;
				FileOutputStream fos = null;
				FileChannel inch = null;
				FileChannel outch = null;
				try {
					outFile.createNewFile();
					fis = new FileInputStream(file);
					fos = new FileOutputStream(outFile);
					inch = fis.getChannel();
					outch = fos.getChannel();
					// Asks the channel to copy from position 0 for the full input size; any
					// exception is only printed, so failures never reach the caller.
					inch.transferTo(0, inch.size(), outch);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (inch != null){
							inch.close();
						}
						if (outch != null) {
							outch.close();
						}
						if (fis != null) {
							fis.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
