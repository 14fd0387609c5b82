/*
 * Reports an upstream server failure with an error message and an optional status code, both held
 * in fields rather than the Throwable message.
 */
package id.unify.sdk._exceptions;

/**
 * Thrown if there was an upstream server error when trying to perform a request.
 */
@SuppressWarnings("serial")
public class ServiceException extends InternalException {

    private String errorMessage;
    /**
     * Stays 0 unless the int constructor or setStatusCode sets it.
     */
    private int statusCode;

    public ServiceException(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public ServiceException(String errorMessage, Exception e) {
        // Passing null keeps getMessage() null, as with the other constructors; only the cause
        // reaches the superclass, and the text lives in errorMessage.
        super(null, e);
        this.errorMessage = errorMessage;
    }

    public ServiceException(int responseStatusCode, String errorMessage) {
        this.errorMessage = errorMessage;
        this.statusCode = responseStatusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getResponseStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
