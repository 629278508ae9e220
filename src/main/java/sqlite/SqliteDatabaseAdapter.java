package sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.CancellationSignal;
import android.util.Pair;

import db.a_2;
import db.b_2;
import db.e_2;
import db.f_2;

import java.io.IOException;
import java.util.List;

/**
 * An {@link SQLiteDatabase} wrapper.
 */
class SqliteDatabaseAdapter implements b_2 {

  private static final String[] CONFLICT_CLAUSES = {
      "", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "
  };

  private static final String[] EMPTY_ARGS = new String[0];
  
  private final SQLiteDatabase database;

  SqliteDatabaseAdapter(SQLiteDatabase database) {
    this.database = database;
  }

  @Override
  public f_2 A(String sql) {
    return new SqliteStatementWrapper(database.compileStatement(sql));
  }

  @Override
  public void B() {
    database.setTransactionSuccessful();
  }

  @Override
  public void C(String sql, Object[] replacements) throws SQLException {
    database.execSQL(sql, replacements);
  }

  @Override
  public Cursor E(String query) {
    return G(new a_2(query));
  }

  @Override
  public void F() {
    database.endTransaction();
  }

  @Override
  public Cursor G(final e_2 query) {
    return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
      @Override
      public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable,
                              SQLiteQuery sqLiteQuery) {
        query.c(new SqliteProgramWrapper(sqLiteQuery));
        return new SQLiteCursor(masterQuery, editTable, sqLiteQuery);
      }
    }, query.d(), EMPTY_ARGS, null);
  }

  @Override
  public boolean H() {
    return database.inTransaction();
  }

  boolean wrapsDatabase(SQLiteDatabase wrapped) {
    return database == wrapped;
  }

  @Override
  public void close() throws IOException {
    database.close();
  }

  @Override
  public boolean isOpen() {
    return database.isOpen();
  }

  @Override
  public String u() {
    return database.getPath();
  }

  @Override
  public void v() {
    database.beginTransaction();
  }

  @Override
  public List<Pair<String, String>> w() {
    return database.getAttachedDbs();
  }

  @Override
  public void x(String sql) throws SQLException {
    database.execSQL(sql);
  }

  @Override
  public Cursor y(final e_2 query, CancellationSignal signal) {
    return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
      @Override
      public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable,
                              SQLiteQuery sqLiteQuery) {
        query.c(new SqliteProgramWrapper(sqLiteQuery));
        return new SQLiteCursor(masterQuery, editTable, sqLiteQuery);
      }
    }, query.d(), EMPTY_ARGS, null, signal);
  }
}
