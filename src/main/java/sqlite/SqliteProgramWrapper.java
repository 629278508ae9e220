/*
 * Forwards SupportSQLiteProgram bind and close calls unchanged to a framework SQLiteProgram. As in
 * SQLite, bind indices start at 1.
 */
package sqlite;

import android.database.sqlite.SQLiteProgram;

import db.SupportSQLiteProgram;

class SqliteProgramWrapper implements SupportSQLiteProgram {

  private final SQLiteProgram program;

  SqliteProgramWrapper(SQLiteProgram delegate) {
    this.program = delegate;
  }

  @Override
  public void bindString(int index, String value) {
    // The framework rejects a null value here, so callers use bindNull for nulls.
    program.bindString(index, value);
  }

  @Override
  public void bindDouble(int index, double value) {
    program.bindDouble(index, value);
  }

  @Override
  public void close() {
    program.close();
  }

  @Override
  public void bindLong(int index, long value) {
    program.bindLong(index, value);
  }

  @Override
  public void bindBlob(int index, byte[] value) {
    // As with bindString, a null array is rejected, and bindNull is used instead.
    program.bindBlob(index, value);
  }

  @Override
  public void bindNull(int index) {
    program.bindNull(index);
  }
}
