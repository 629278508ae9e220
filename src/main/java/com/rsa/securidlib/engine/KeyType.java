package com.rsa.securidlib.engine;

/**
 * Technically this is not an enum, but rather a constant set. 
 *
 */

final class KeyType
{
	int value;
	
	private KeyType(int x) { 
		this.value = x; 
	}
	
	public static final KeyType 
		STANDARD =  new KeyType(0),
		EXTENDED =  new KeyType(1),
		ADVANCED =  new KeyType(2),
		PREMIUM = 		new KeyType(3);
}
