package db;

/**
 * A query whose SQL is given by getSql and whose arguments bindTo binds into a program.
 */
public interface SupportSQLiteQuery {
  String getSql();

  void bindTo(SupportSQLiteProgram program);
}
