package net.belrerix.pki;

/**
 * A failure reported by the native library.
 */
public class JniException extends PkiException {
	private static final long serialVersionUID = 1L;

	/**
	 * A subclass of PkiException, so code that catches PkiException also catches native failures.
	 */
	public JniException(String message) {
		super(message);
	}
}
