/*
 * Checked exception for unsupported events, built from a message or a wrapped cause.
 */
package com.lanvebex.evp.messaging.utils;

public class UnSupportedEventException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public UnSupportedEventException(String message){
		super(message);
	}
	
	public UnSupportedEventException(Exception e){
		super(e);
	}
	
}
