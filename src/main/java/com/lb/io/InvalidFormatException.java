package com.lb.io;

/**
 * A value or a byte stream that does not fit the LBS format.
 */
@SuppressWarnings("serial")
public class InvalidFormatException extends Exception {

	public InvalidFormatException(String message) {
		super(message);
	}

}
