/*
 * Runs read queries on the logs table through the shared LogDatabaseHelper, closing each cursor in
 * a finally block so it is released even when a query throws.
 */
package com.rsa.securidlib.android.log;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.android.session.SessionHolder;

import java.util.ArrayList;
import java.util.List;

public final class LogQueries {

    LogDatabaseHelper dbHelper;
    
    public LogQueries(Context context) {
        dbHelper = LogDatabaseHelper.getInstance(context);
    }
    
    static public void closeCursor(Cursor cursor) {
    	if (cursor != null && ! cursor.isClosed()) {
    		cursor.close();
    	}
    }
    
    static public void closeDatabase(SQLiteDatabase database) {
    	if (database != null) {
    		database.close();
    	}
    }
    
    static public int countLogs(SQLiteDatabase sqLiteDatabase){
        String sql = "SELECT count(*) " + " from logs";
        Cursor cursor = null;
        try{
            cursor = sqLiteDatabase.rawQuery(sql, null);
            // count(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds
            // the row count, which is 0 for an empty table.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }finally{
        	closeCursor(cursor);
        }
    }
    
    /**
     * Builds a comma-separated list of SQL bind markers; for count 3 the capacity is 5 and the
     * result is "?,?,?". Zero or negative counts throw.
     */
    static String placeholders( int count ){
        if (count <= 0) {
            throw new RuntimeException("No placeholders");
        }
        StringBuilder sb = new StringBuilder( count * 2 - 1 );
        sb.append("?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }
    
    
    static List getOldestLogIds(SQLiteDatabase sqLiteDatabase, int count){
        // ORDER BY CREATED_ON sorts ascending, so the oldest rows come first and LIMIT keeps at
        // most count ids.
        String sql = "SELECT " + LogColumn.ID.columnName
                + " FROM logs ORDER BY " 
                + LogColumn.CREATED_ON.columnName 
                + " LIMIT " + count;
        List<String> ids = new ArrayList<String>();
        Cursor cursor = null;
        try{
            cursor = sqLiteDatabase.rawQuery(sql, null);         
            cursor.moveToFirst();
            if(cursor.getCount() ==0){
                // An empty table yields null rather than an empty list; the finally block still
                // closes the cursor.
                return null;
            }
            do {
            	// Ids are read from column 0 as strings.
            	ids.add(cursor.getString(0));
            	SessionHolder.getCtfSession();
            	cursor.getString(0);
            }
            while ( cursor.moveToNext());
        }finally{
        	closeCursor(cursor);
        }
        return ids;
      }
}
