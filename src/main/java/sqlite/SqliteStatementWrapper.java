package sqlite;

import android.database.sqlite.SQLiteStatement;

import db.f_2;

class SqliteStatementWrapper extends SqliteProgramWrapper implements f_2 {

  private final SQLiteStatement statement;

  SqliteStatementWrapper(SQLiteStatement delegate) {
    super(delegate);
    statement = delegate;
  }

  @Override
  public long I() {
    return statement.executeInsert();
  }

  @Override
  public int z() {
    return statement.executeUpdateDelete();
  }
}
