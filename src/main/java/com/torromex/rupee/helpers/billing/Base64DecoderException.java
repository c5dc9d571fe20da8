/*
 * Checked exception that carries only a message and no wrapped cause.
 */
package com.torromex.rupee.helpers.billing;

public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String s) {
		super(s);
	}
}
