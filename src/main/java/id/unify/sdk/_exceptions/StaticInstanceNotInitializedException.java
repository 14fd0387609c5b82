package id.unify.sdk._exceptions;

/**
 * Thrown when a static helper is used before its static instance has been initialized
 */
public class StaticInstanceNotInitializedException extends RuntimeException {

}
