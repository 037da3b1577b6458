/*
 * Runs MQL commands through MQLCommand and returns the result text minus its final character,
 * turning failures into EVPMqlException. Each public static overload calls a chain of private
 * overloads, and for them executeCommand always receives rollback and trigger as false.
 */
package com.lanvebex.evp.messaging.utils;

import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class MqlUtil {
  
    public static String mqlCommand(Context context, final String command, final String... argv) throws EVPMqlException {
        return mqlCommand(context, command, false, argv);
    }
    
    public static String mqlCommand(Context context, final String command, final List<String> argv) throws EVPMqlException {
        // A null list throws NullPointerException here, before any command runs.
        return mqlCommand(context, command, false, argv.toArray(new String[0]));
    }
    
    private static String mqlCommand(Context context, final String command, final boolean reset, final String... argv) throws EVPMqlException {
        return mqlCommand(context, false, command, reset, argv);
    }

    /**
     * mxConnect is passed on in the rollback position.
     */
    private static String mqlCommand(Context context, final boolean mxConnect, final String command, final boolean reset, final String... argv) throws EVPMqlException {
        return mqlCommand(context, command, reset, mxConnect, false, argv);
    }

    private static String mqlCommand(Context context, final String command, final boolean reset, final boolean rollback, final boolean trigger, final String... argv) throws EVPMqlException {
        MQLCommand mql = null;

        try {
            mql = new MQLCommand();

            boolean success = mql.executeCommand(context, rollback, trigger, command, argv);

            if (!success) {
            	String error = mql.getError();
            	int position = error.length();

            	// Drops the final character, so "abc\n" becomes "abc"; an empty text stays empty.
            	if (position > 0)
            		error = error.substring(0, position - 1);

            	// This exception is caught by the catch below and wrapped again, so callers find
            	// the MQL error text in the cause.
            	throw new EVPMqlException(error);
            }
            String result = mql.getResult();
            
        	int position = result.length();
        	
        	if (position > 0)
        		result = result.substring(0, position - 1);
            return result;

        } catch (Exception e) {
            throw new EVPMqlException(e);
        }
    }
    
    /**
     * Same steps as the private static overload, but as an instance method that takes rollback and
     * trigger from the caller.
     */
    public String mqlCommandForMessage(Context context, final String command, final boolean reset, final boolean rollback, final boolean trigger, final String... argv) throws EVPMqlException {
		MQLCommand mql = null;

		try {
			mql = new MQLCommand();

			boolean success = mql.executeCommand(context, rollback, trigger, command, argv);

			if (!success) {
				String error = mql.getError();
				int position = error.length();

				if (position > 0)
					error = error.substring(0, position - 1);

				throw new EVPMqlException(error);
			}
			String result = mql.getResult();

			int position = result.length();

			if (position > 0)
				result = result.substring(0, position - 1);
			return result;

		} catch (Exception e) {
			throw new EVPMqlException(e);
		}
	}

}
