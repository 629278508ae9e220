/*
 * Describes each column of the logs table by its SQL name, its position from 0 to 3, and the SQL
 * type name from SqlType, used when the table is created.
 */
package com.rsa.securidlib.android.log;

import com.rsa.securidlib.android.storage.SqlType;

public enum LogColumn {
    ID ("_ID", 0, SqlType.SQL_INTEGER.typeName), 
    MESSAGE("MESSAGE", 1, SqlType.SQL_TEXT.typeName), 
    LEVEL("LEVEL", 2, SqlType.SQL_INTEGER.typeName), 
    CREATED_ON("CREATED_ON", 3, SqlType.SQL_INTEGER.typeName);
    
    final String columnName;
    final int index;
    final String sqlType;

  private LogColumn(String columnName, int index, String sqlType) {
      this.columnName = columnName;
      this.index = index;
      this.sqlType = sqlType;
  }
}
