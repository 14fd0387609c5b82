package id.unify.sdk._exceptions;

/**
 * A "root" general exception to help the compiler & human readers to understand the difference between internal (caught) exceptions and others
 */
public class InternalException extends Exception {
    public InternalException(){
        super();
    }
    public InternalException(String message){
        super(message);
    }
    /**
     * Keeps the cause, so a lower-level failure can be wrapped without losing its stack trace.
     */
    public InternalException(String message, Exception e){super(message, e);}
}
