/*
 * Checked exception carrying either an MQL error text or a wrapped cause.
 */
package com.lanvebex.evp.messaging.utils;

public class EVPMqlException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EVPMqlException(String message) {
		super(message);
	}
	
	public EVPMqlException(Exception e) {
		super(e);
	}
	
}
