package id.unify.sdk._exceptions;

/**
 * An exception that should be thrown when a client tries to do a bad request
 */
public class BadRequestException extends InternalException {
}
