/*
 * Holds a fixed SQL string plus an optional argument array, and on bindTo pushes each argument
 * into a SupportSQLiteProgram. Each argument goes through the typed bind method that matches its
 * runtime class. The static bindAll can also be used on its own with any program and array.
 */
package db;

public final class SimpleSQLiteQuery
  implements SupportSQLiteQuery
{
  /**
   * May be null, in which case bindAll binds nothing and returns at once.
   */
  private final Object[] bindArgs;
  private final String sql;
  
  public SimpleSQLiteQuery(String query)
  {
    this(query, null);
  }
  
  public SimpleSQLiteQuery(String query, Object[] args)
  {
    sql = query;
    bindArgs = args;
  }
  
  /**
   * Float widens to double; Integer, Short, Byte and Boolean widen to long, with true as 1 and
   * false as 0. Any other class, such as a Character, throws IllegalArgumentException.
   */
  private static void bindArg(SupportSQLiteProgram program, int index, Object arg)
  {
    if (arg == null) {
      program.bindNull(index);
    } else if ((arg instanceof byte[])) {
      program.bindBlob(index, (byte[])arg);
    } else if ((arg instanceof Float)) {
      program.bindDouble(index, ((Float)arg).floatValue());
    } else if ((arg instanceof Double)) {
      program.bindDouble(index, ((Double)arg).doubleValue());
    } else if ((arg instanceof Long)) {
      program.bindLong(index, ((Long)arg).longValue());
    } else if ((arg instanceof Integer)) {
      program.bindLong(index, ((Integer)arg).intValue());
    } else if ((arg instanceof Short)) {
      program.bindLong(index, ((Short)arg).shortValue());
    } else if ((arg instanceof Byte)) {
      program.bindLong(index, ((Byte)arg).byteValue());
    } else if ((arg instanceof String)) {
      program.bindString(index, (String)arg);
    } else if ((arg instanceof Boolean)) {
      program.bindLong(index, ((Boolean)arg).booleanValue() ? 1L : 0L);
    } else {
      throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
    }
  }
  
  public static void bindAll(SupportSQLiteProgram program, Object[] args)
  {
    if (args == null) {
      return;
    }
    int i = 0;
    int length = args.length;
    while (i < length)
    {
      Object arg = args[i];
      // bind positions are 1-based
      int position = i + 1;
      bindArg(program, position, arg);
      // Reusing position as the next array index advances by one, so an array of length 2 binds
      // positions 1 and 2.
      i = position;
    }
  }
  
  @Override
  public void bindTo(SupportSQLiteProgram program)
  {
    bindAll(program, bindArgs);
  }
  
  @Override
  public String getSql()
  {
    return sql;
  }
}
