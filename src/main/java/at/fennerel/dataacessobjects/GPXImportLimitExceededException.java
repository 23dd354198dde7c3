package at.fennerel.dataacessobjects;

/**
 * Thrown when the active GPX files exceed the import limit; the message names the files.
 * 
 */
public class GPXImportLimitExceededException extends Exception {
	private static final long serialVersionUID = 1L;

	public GPXImportLimitExceededException(String message) {
		super(message);
	}
}
