/*
 * Declares the typed calls that fill parameter positions; SimpleSQLiteQuery.bindAll supplies those
 * positions starting at 1.
 */
package db;

import java.io.Closeable;

public abstract interface SupportSQLiteProgram
  extends Closeable
{
  public abstract void bindBlob(int index, byte[] value);
  
  public abstract void bindDouble(int index, double value);
  
  public abstract void bindLong(int index, long value);
  
  public abstract void bindNull(int index);
  
  public abstract void bindString(int index, String value);
}
