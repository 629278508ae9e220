/*
 * Opens the SQLite log database through one shared helper and defines its single logs table from
 * the LogColumn names and types.
 */
package com.rsa.securidlib.android.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LogDatabaseHelper extends SQLiteOpenHelper {
	private static final String LOG_DB_NAME = "securidlogdb7";
	private static final int LOG_DB_VERSION = 1;
	
    private static LogDatabaseHelper instance = null;
    
    /**
     * The first call creates the helper with the context it is given; later calls return that same
     * helper and ignore their context argument.
     */
    public static LogDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogDatabaseHelper(context);
        }
        return instance;
    }
    
    private LogDatabaseHelper(Context context){
        super(context, LOG_DB_NAME, null, LOG_DB_VERSION);
    }
    
    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLiteOpenHelper runs this only when the database is first created; _ID is the primary
        // key, MESSAGE may be null, and LEVEL and CREATED_ON must be set.
        sqLiteDatabase.execSQL("create table logs ("
                + LogColumn.ID.columnName + " " + LogColumn.ID.sqlType + " PRIMARY KEY, "
                + LogColumn.MESSAGE.columnName + " " + LogColumn.MESSAGE.sqlType + " null, "
                + LogColumn.LEVEL.columnName + " " + LogColumn.LEVEL.sqlType + " not null,"
                + LogColumn.CREATED_ON.columnName + " " + LogColumn.CREATED_ON.sqlType +  " not null"
                + ");");
    }
    
    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Called when LOG_DB_VERSION is raised above the stored version; the table is dropped and
        // rebuilt, so all stored log rows are lost.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS logs");
        onCreate(sqLiteDatabase);
    }
}
