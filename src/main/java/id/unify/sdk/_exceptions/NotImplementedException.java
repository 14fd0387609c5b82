package id.unify.sdk._exceptions;

/**
 * An exception that should be thrown when methods are intended, changed, etc. but not implemented
 */
public class NotImplementedException extends InternalException {
    /**
     * The message is passed up, so it is what getMessage() returns.
     */
    public NotImplementedException(String msg){
        super(msg);
    }
}
