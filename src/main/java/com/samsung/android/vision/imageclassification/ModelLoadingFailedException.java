package com.samsung.android.vision.imageclassification;

/**
 * This is a run-time exception which is thrown at the time 
 * loading the model fails in createInstance of <code>ImageClassifier</code> .
 *
 */
public class ModelLoadingFailedException extends RuntimeException {
	
	/**
     * The serial number of this class.
     */
    private static final long serialVersionUID = 7243050379623464716L;

    /**
     * Creates a new instance of the <code>ModelLoadingFailedException</code> .
     */
    public ModelLoadingFailedException() {
    }

    /**
     * Creates a new instance of the <code>ModelLoadingFailedException</code>
     * with the message.
     *
     * @param message The message for identifying this exception.
     */
    public ModelLoadingFailedException(final String message) {
        // This is a RuntimeException, so listing it in a throws clause is documentation only;
        // callers are not forced to catch it.
        super(message);
    }

    /**
     * Creates a new instance of the <code>ModelLoadingFailedException</code>
     * with the cause.
     *
     * @param cause The cause for the exception.
     */
    public ModelLoadingFailedException(final Throwable cause) {
        // With only a cause, Throwable sets the detail message to cause.toString(), or to null
        // when the cause is null.
        super(cause);
    }

    /**
     * Creates a new instance of the <code>ModelLoadingFailedException</code>
     * with the message and the cause.
     *
     * @param message The message for identifying this exception.
     * @param cause The cause for the exception.
     */
    public ModelLoadingFailedException(final String message,
            final Throwable cause) {
        super(message, cause);
    }
}
