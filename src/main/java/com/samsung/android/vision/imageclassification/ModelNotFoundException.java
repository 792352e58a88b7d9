/*
 * Unchecked exception that carries only a message; the classifier test expects it when
 * createInstance is given a model name it does not know.
 */
package com.samsung.android.vision.imageclassification;

/**
 * This is a run-time exception which is thrown when
 * no model of the given name is found.
 *
 */
public class ModelNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of the <code>ModelNotFoundException</code>
     * with the message.
     *
     * @param message The message for identifying this exception.
     */
    public ModelNotFoundException(final String message) {
        super(message);
    }
}
