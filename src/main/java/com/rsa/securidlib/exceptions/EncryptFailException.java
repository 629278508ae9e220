/*
 * A checked exception with no message or cause, declared by the AES cipher factory methods and by
 * SymmetricCipher.encrypt.
 */
package com.rsa.securidlib.exceptions;

public class EncryptFailException extends SecurIDLibException
{
	public EncryptFailException()
	{
	}
}
