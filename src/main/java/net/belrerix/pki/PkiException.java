package net.belrerix.pki;

/**
 * A failure reported by this library.
 */
public class PkiException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every caller must catch or declare each failure the library reports.
	 */
	public PkiException(String message) {
		super(message);
	}
}
