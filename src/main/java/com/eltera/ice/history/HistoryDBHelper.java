package com.eltera.ice.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eltera.ice.playback360.dataprocess.LogProcess;

public class HistoryDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "HistoryDBHelper-HistoryLog";
	
    // Database name.
    public static final String DATABASE_NAME = "historyData.db";
    
    // SQLiteDatabase version.
    public static final int VERSION = 1;
    
    // Instance saved.
    private static SQLiteDatabase database;

    // Constructor with database CursorFactory.
    public HistoryDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    
    // A static method to get the instance of database
    // within SQLiteOpenHelper.
    public static SQLiteDatabase getDatabase(Context context) {
    	// Reopens the cached database when it is missing or was closed by a DAO.
    	LogProcess.d(TAG, "getDatabase()");
    	
    	// Get database instance if needed.
        if (database == null || !database.isOpen()) {
            database = new HistoryDBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
        }
        
        return database;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	LogProcess.d(TAG, "onCreate()");
    	
        // Execute SQL statement for creating the table.
        db.execSQL(EventItemDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	LogProcess.d(TAG, "onUpgrade()");
    	
        // Execute SQL statement for dropping the table.
        db.execSQL("DROP TABLE IF EXISTS " + EventItemDAO.TABLE_NAME);
        onCreate(db);
    }
}
