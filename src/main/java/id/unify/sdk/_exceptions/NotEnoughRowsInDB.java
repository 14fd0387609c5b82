package id.unify.sdk._exceptions;

/**
 * An exception that should be thrown when a client tries to fetch rows in the DB from contiguous/non-contiguous, offset, etc. and unable to find enough rows for the request
 */
public class NotEnoughRowsInDB extends InternalException {
}
