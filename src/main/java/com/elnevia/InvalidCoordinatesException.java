package com.elnevia;

/**
 * Thrown for a latitude outside -90..90 or a longitude outside -180..180.
 */
public class InvalidCoordinatesException extends IllegalArgumentException {
    public InvalidCoordinatesException(String message) {
        super(message);
    }
}
