// Stand-in for the Webtrends analytics SDK, which no registry here serves.
package com.webtrends.mobile.analytics;

/**
 * Declared by the collector's event calls for parameter values it does not accept.
 */
public class IllegalWebtrendsParameterValueException extends Exception {

	public IllegalWebtrendsParameterValueException(String message) {
		super(message);
	}
}
