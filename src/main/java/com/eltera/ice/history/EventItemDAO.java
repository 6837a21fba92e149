/*
 * Stores event records, each an id and a start-time string, in the SQLite table "event", and maps
 * rows to EventItem objects. Every DAO uses the single static connection from
 * HistoryDBHelper.getDatabase, which reopens it only when it is null or closed. So close here
 * shuts the connection for every holder until the next getDatabase call. Reads go through
 * getRecord, which reads columns by position.
 */
package com.eltera.ice.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class EventItemDAO {
	private static final String TAG = "EventItemDAO-HistoryLog";
    
    // SQLiteDatabase presenter
    private SQLiteDatabase db;
    
    // 建構子
    public EventItemDAO(Context context) {
        db = HistoryDBHelper.getDatabase(context);
    }
 
    // 關閉資料庫，一般在不會使用到時呼叫
    public void close() {
        db.close();
    }
	    
    // 表格名稱
    public static final String TABLE_NAME = "event";
 
    // 編號表格欄位名稱，固定不變
    public static final String KEY_ID = "_id";
    
 	// 起始時間表格欄位名稱。
    public static final String START_TIME_COLUMN = "start_time";
    
    // 建立表格SQL語法
    public static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " (" +
        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        START_TIME_COLUMN + " TEXT NOT NULL)";
 
    // 新增參數指定的物件
    public EventItem insert(EventItem item) {
        // 設定prepare
        ContentValues cv = new ContentValues();
        cv.put(START_TIME_COLUMN, item.getStartTime());
        // 新增一筆資料並取得編號
        // 第一個參數是表格名稱
        // 第二個參數是沒有指定欄位值的預設值
        // 第三個參數是包裝新增資料的ContentValues物件
        long id = db.insert(TABLE_NAME, null, cv);		
        // Update the id of the current item.
        item.setId(id);
        // SQLiteDatabase.insert returns -1 on failure, so in that case the returned item carries
        // id -1.
        return item;
    }
 
    // 修改參數指定的物件
    public boolean update(EventItem item) {
        // 設定欲修改之欄位的值
        ContentValues cv = new ContentValues();
        // Only the start time is written; the id serves just to select the row.
        cv.put(START_TIME_COLUMN, item.getStartTime());
        // 設定修改資料的條件為編號
        // 格式為「欄位名稱＝資料」
        String where = KEY_ID + "=" + item.getId();
        // 執行修改資料並回傳修改的資料數量是否成功
        return db.update(TABLE_NAME, cv, where, null) > 0;
    }
    
 
    // 刪除指定編號的資料
    public boolean delete(long id) {
        // 設定條件為編號，格式為「欄位名稱＝資料」
        String where = KEY_ID + "=" + id;
        // 刪除指定編號資料並回傳刪除是否成功
        return db.delete(TABLE_NAME, where , null) > 0;   
    }
    
    // 讀取所有資料
    public ArrayList<EventItem> getAll() {
    	ArrayList<EventItem> result = new ArrayList<EventItem>();
        // Ordering by the TEXT start_time column is lexical, so times sort chronologically only
        // when their strings do, for example fixed-width ones.
        Cursor cursor = db.query(
            TABLE_NAME, null, null, null, null, null, START_TIME_COLUMN, null);
        
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }
        
        cursor.close();
        return result;
    }
 
    // 從Cursor目前的位置讀取資料
    public EventItem getRecord(Cursor cursor) {
        // 準備回傳結果用的物件
    	EventItem result = new EventItem();
        // Index 0 is _id and index 1 is start_time because these queries pass null columns, which
        // returns every column in table-creation order. Reordering CREATE_TABLE would break this
        // mapping.
        result.setId(cursor.getLong(0));
        result.setStartTime(cursor.getString(1));
 
        // 回傳結果
        return result;
    }

    // 讀取指定編號的資料
    public EventItem get(long id) {
		EventItem item = null;
		String where = KEY_ID + "=" + id;
		Cursor cursor = db.query(TABLE_NAME, null, where, null, null, null, null, null);

		// moveToFirst returns false when no row has that id, so null is returned.
		if (cursor.moveToFirst()) {
			item = getRecord(cursor);
		}
		cursor.close();
		return item;
	}

    // 取得資料數量
    public int getCount() {
    	int result = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
 
        if (cursor.moveToNext()) {
            // COUNT(*) yields exactly one row holding the total.
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }    
}
