package org.calvorio.clsi.protocol;

/**
 * Raised when the user cancels a choice that the CLSI service needs, such as its root folder.
 */
public class ClsiServiceCancellationException extends Exception {
	private static final long serialVersionUID = 0L;

	public ClsiServiceCancellationException(String message) {
		super(message);
	}
}
