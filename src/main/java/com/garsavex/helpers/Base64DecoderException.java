package com.garsavex.helpers;

/**
 * Thrown by {@link Base64#decode} for input that is not valid Base64.
 */
public class Base64DecoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String message) {
        super(message);
    }

    public Base64DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
