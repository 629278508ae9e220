/*
 * Describes the columns of a stored token record: each constant carries its column name, its
 * zero-based position and its declared SQLite type name taken from SqlType.
 */
package com.rsa.securidlib.android.storage;

public enum TokenField {
	/**
	 * Positions run from 0 to 16 in declaration order, so each matches the constant's ordinal;
	 * root seed and token hash are the only blob columns.
	 */
	SERIAL_NUMBER("SERIALNUMBER", 0, SqlType.SQL_TEXT.typeName), NICKNAME("NICKNAME", 1, SqlType.SQL_TEXT.typeName), EXPIRATION_DATE("EXPIRATIONDATE", 2, SqlType.SQL_TEXT.typeName), PIN_TYPE(
			"PINTYPE", 3, SqlType.SQL_INTEGER.typeName), PRN_PERIOD("PRNPERIOD", 4, SqlType.SQL_INTEGER.typeName), PRN_LENGTH("PRNLENGTH", 5, SqlType.SQL_INTEGER.typeName), ROOT_SEED("ROOTSEED", 6,
			SqlType.SQL_BLOB.typeName), OTP_MODE("OTPMODE", 7, SqlType.SQL_INTEGER.typeName), DEVICE_BINDING_DATA("DEVICEBINDINGDATA", 8, SqlType.SQL_TEXT.typeName), ALGORITHM("ALGORITHM", 9,
			SqlType.SQL_INTEGER.typeName), BIRTH_DATE("BIRTHDATE", 10, SqlType.SQL_INTEGER.typeName), MAX_TXCOUNT("MAXTXCOUNT", 11, SqlType.SQL_INTEGER.typeName), SIGNATURE_COUNT("SIGNATURECOUNT", 12,
			SqlType.SQL_INTEGER.typeName), LAST_TX_TIME("LASTTXTIME", 13, SqlType.SQL_INTEGER.typeName), DEVICE_COMPLIANCE("DEVICECOMPLIANCE", 14, SqlType.SQL_INTEGER.typeName), DISABLED("DISABLED",
			15, SqlType.SQL_INTEGER.typeName), TOKEN_HASH("TOKENHASH", 16, SqlType.SQL_BLOB.typeName);

	final String columnName;
	/**
	 * Zero-based column index, equal to ordinal() for every constant.
	 */
	final int position;
	final String sqlTypeName;

	TokenField(final String columnName, final int position, final String sqlTypeName) {
		this.columnName = columnName;
		this.position = position;
		this.sqlTypeName = sqlTypeName;
	}
}
