/*
 * Names the SQLite column types; TokenField reads typeName to declare each token column's type.
 */
package com.rsa.securidlib.android.storage;

public enum SqlType {
	/*
	 * Declared SQLite column type names.
	 */
	SQL_NULL("null"),
	SQL_INTEGER("integer"),
	SQL_REAL("real"),
	SQL_TEXT("text"),
	SQL_BLOB("blob");

	public final String typeName;

	SqlType(final String type) {
		typeName = type;
	}

}
