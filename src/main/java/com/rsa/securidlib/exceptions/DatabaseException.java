/*
 * SecurIDLib error for storage failures; TokenManager.ensureOpen throws it when no store is
 * installed.
 */
package com.rsa.securidlib.exceptions;

public class DatabaseException extends SecurIDLibException
{
	public DatabaseException()
	{
	}
}
