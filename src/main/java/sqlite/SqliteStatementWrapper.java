/*
 * Adds statement execution to SqliteProgramWrapper. The same SQLiteStatement serves as the
 * superclass's program for binding and as the target of the execute calls here, so the values
 * bound apply to those calls.
 */
package sqlite;

import android.database.sqlite.SQLiteStatement;

import db.SupportSQLiteStatement;

class SqliteStatementWrapper extends SqliteProgramWrapper implements SupportSQLiteStatement {

  private final SQLiteStatement statement;

  SqliteStatementWrapper(SQLiteStatement delegate) {
    super(delegate);
    statement = delegate;
  }

  @Override
  public long executeInsert() {
    // Returns the new row id, or -1 if the insert failed.
    return statement.executeInsert();
  }

  @Override
  public int executeUpdateDelete() {
    // Returns the number of rows changed.
    return statement.executeUpdateDelete();
  }
}
