/*
 * Unchecked exception that carries only a message, for an image whose format is not supported; as
 * a RuntimeException it need not be declared or caught by callers.
 */
package com.samsung.android.vision.imageclassification;

/**
 * This is a run-time exception which is thrown when
 * the format of the image is not supported.
 *
 */
public class UnsupportedFormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of the <code>UnsupportedFormatException</code>
     * with the message.
     *
     * @param message The message for identifying this exception.
     */
    public UnsupportedFormatException(final String message) {
        super(message);
    }
}
