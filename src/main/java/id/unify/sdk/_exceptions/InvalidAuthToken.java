package id.unify.sdk._exceptions;

/**
 * An exception that should be thrown when a client tries to send a request with an invalid auth token
 */
public class InvalidAuthToken extends InternalException {
}
