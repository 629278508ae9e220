package sqlite;

import android.database.sqlite.SQLiteProgram;

import db.d_2;

class SqliteProgramWrapper implements d_2 {

  private final SQLiteProgram program;

  SqliteProgramWrapper(SQLiteProgram delegate) {
    this.program = delegate;
  }

  @Override
  public void a(int index, String value) {
    program.bindString(index, value);
  }

  @Override
  public void b(int index, double value) {
    program.bindDouble(index, value);
  }

  @Override
  public void close() {
    program.close();
  }

  @Override
  public void e(int index, long value) {
    program.bindLong(index, value);
  }

  @Override
  public void j(int index, byte[] value) {
    program.bindBlob(index, value);
  }

  @Override
  public void p(int index) {
    program.bindNull(index);
  }
}
