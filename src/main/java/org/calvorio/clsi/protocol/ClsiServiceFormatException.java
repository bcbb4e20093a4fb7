package org.calvorio.clsi.protocol;

/**
 * Raised for a text that is not a CLSI compile request; the message says why.
 */
public class ClsiServiceFormatException extends Exception {
	private static final long serialVersionUID = 0L;

	public ClsiServiceFormatException(String message) {
		super(message);
	}
}
