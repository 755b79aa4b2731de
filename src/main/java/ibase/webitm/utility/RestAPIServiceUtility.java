package ibase.webitm.utility;

/**
 * Base of the REST service utilities; DocumentViewerServiceUtility extends it and calls none of
 * its members.
 */
public class RestAPIServiceUtility {
}
