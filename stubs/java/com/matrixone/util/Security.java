/*
 * Stand-in for the platform's password decryption (the platform can't be had here). It decrypts nothing
 * and returns the bytes as given, so credInfo.txt's encryptedPass holds the Base64 of the password.
 */
package com.matrixone.util;

public class Security {
	public static byte[] deCrypt(byte[] encrypted) {
		return encrypted;
	}
}
