/*
 * Adds execution to a bindable program, returning a long for inserts and an int for updates and
 * deletes.
 */
package db;

public abstract interface SupportSQLiteStatement
  extends SupportSQLiteProgram
{
  public abstract long executeInsert();
  
  public abstract int executeUpdateDelete();
}
