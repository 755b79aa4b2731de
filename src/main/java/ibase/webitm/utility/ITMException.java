package ibase.webitm.utility;

/**
 * The library's checked exception; it carries the message of the exception it wraps.
 */
public class ITMException extends Exception {

	public ITMException(Exception ex) {
		super(ex.getMessage(), ex);
	}
}
