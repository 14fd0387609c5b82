package id.unify.sdk._exceptions;

/**
 * An exception that should be thrown when a client tries to send an unauthorized request
 */
public class UnauthorizedRequest extends InternalException {
}
