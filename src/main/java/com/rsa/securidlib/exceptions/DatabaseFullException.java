/*
 * Database error narrowed to storage that has no room left.
 */
package com.rsa.securidlib.exceptions;

public class DatabaseFullException extends DatabaseException
{
	public DatabaseFullException()
	{
	}
}
