/*
 * Checked exception for failures while reading GPX data, carrying a message, a cause, both or
 * neither.
 */
package at.fennerel.datatransferobjects;

/**
 * Exception thrown when cannot parse GPX file.
 * 
 */
public class GPXParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public GPXParseException() {
		super();
	}

	public GPXParseException(String message) {
		super(message);
	}

	public GPXParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public GPXParseException(Throwable cause) {
		super(cause);
	}
}
