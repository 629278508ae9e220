/*
 * Adapts a framework SQLiteDatabase to SupportSQLiteDatabase, passing most calls straight through.
 * Queries go through rawQueryWithFactory with a cursor factory in which the SupportSQLiteQuery
 * binds its own arguments to the compiled SQLiteQuery, so the framework itself is given no
 * selection arguments. Compiled statements come back wrapped in SqliteStatementWrapper.
 * Transactions keep the framework's order: beginTransaction, then setTransactionSuccessful, then
 * endTransaction.
 */
package sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.CancellationSignal;
import android.util.Pair;

import db.SimpleSQLiteQuery;
import db.SupportSQLiteDatabase;
import db.SupportSQLiteQuery;
import db.SupportSQLiteStatement;

import java.io.IOException;
import java.util.List;

/**
 * An {@link SQLiteDatabase} wrapper.
 */
class SqliteDatabaseAdapter implements SupportSQLiteDatabase {

  private static final String[] CONFLICT_CLAUSES = {
      "", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "
  };

  /**
   * Passed as the selection arguments so that the framework binds nothing, which leaves all
   * binding to the query's bindTo.
   */
  private static final String[] EMPTY_ARGS = new String[0];
  
  private final SQLiteDatabase database;

  SqliteDatabaseAdapter(SQLiteDatabase database) {
    this.database = database;
  }

  @Override
  public SupportSQLiteStatement compileStatement(String sql) {
    return new SqliteStatementWrapper(database.compileStatement(sql));
  }

  @Override
  public void setTransactionSuccessful() {
    database.setTransactionSuccessful();
  }

  @Override
  public void execSQL(String sql, Object[] replacements) throws SQLException {
    database.execSQL(sql, replacements);
  }

  @Override
  public Cursor rawQuery(String query) {
    // Plain SQL is wrapped as a query with no arguments so that it takes the same factory path as
    // query.
    return query(new SimpleSQLiteQuery(query));
  }

  @Override
  public void endTransaction() {
    database.endTransaction();
  }

  @Override
  public Cursor query(final SupportSQLiteQuery query) {
    return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
      @Override
      public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable,
                              SQLiteQuery sqLiteQuery) {
        // Binding happens here because the factory receives the compiled SQLiteQuery before the
        // cursor that runs it is created.
        query.bindTo(new SqliteProgramWrapper(sqLiteQuery));
        return new SQLiteCursor(masterQuery, editTable, sqLiteQuery);
      }
    }, query.getSql(), EMPTY_ARGS, null);
  }

  @Override
  public boolean inTransaction() {
    return database.inTransaction();
  }

  /**
   * Compares by identity, so it is true only for the exact database instance passed to the
   * constructor.
   */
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
  public String getPath() {
    return database.getPath();
  }

  @Override
  public void beginTransaction() {
    database.beginTransaction();
  }

  @Override
  public List<Pair<String, String>> getAttachedDbs() {
    return database.getAttachedDbs();
  }

  @Override
  public void execSQL(String sql) throws SQLException {
    database.execSQL(sql);
  }

  @Override
  public Cursor query(final SupportSQLiteQuery query, CancellationSignal signal) {
    // Same as the single-argument query, but also forwards the CancellationSignal so that
    // cancelling it can abort the query.
    return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
      @Override
      public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable,
                              SQLiteQuery sqLiteQuery) {
        query.bindTo(new SqliteProgramWrapper(sqLiteQuery));
        return new SQLiteCursor(masterQuery, editTable, sqLiteQuery);
      }
    }, query.getSql(), EMPTY_ARGS, null, signal);
  }
}
