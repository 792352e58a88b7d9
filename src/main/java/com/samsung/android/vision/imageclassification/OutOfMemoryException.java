/*
 * Unchecked exception that carries only a message, for an image that cannot be processed for lack
 * of memory; unlike java.lang.OutOfMemoryError it is a RuntimeException.
 */
package com.samsung.android.vision.imageclassification;

/**
 * This is a run-time exception which is thrown when
 * there is not enough memory to process the image.
 *
 */
public class OutOfMemoryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of the <code>OutOfMemoryException</code>
     * with the message.
     *
     * @param message The message for identifying this exception.
     */
    public OutOfMemoryException(final String message) {
        super(message);
    }
}
