/*
 * Declares the database operations the db package works against: compiling statements, running
 * queries built from SupportSQLiteQuery objects or from raw text, and executing SQL with optional
 * bound arguments. Transactions use separate begin, mark-successful and end calls. Being
 * Closeable, an instance is released through close().
 */
package db;

import android.database.Cursor;
import android.database.SQLException;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public abstract interface SupportSQLiteDatabase
  extends Closeable
{
  public abstract void beginTransaction();
  
  public abstract SupportSQLiteStatement compileStatement(String sql);
  
  public abstract void endTransaction();
  
  public abstract List<Pair<String, String>> getAttachedDbs();
  
  public abstract String getPath();
  
  public abstract boolean inTransaction();
  
  public abstract boolean isOpen();
  
  public abstract Cursor query(SupportSQLiteQuery query);
  
  public abstract Cursor query(SupportSQLiteQuery query, CancellationSignal cancellationSignal);
  
  public abstract Cursor rawQuery(String query);
  
  public abstract void setTransactionSuccessful();
  
  public abstract void execSQL(String sql)
    throws SQLException;
  
  public abstract void execSQL(String sql, Object[] bindArgs)
    throws SQLException;
}
