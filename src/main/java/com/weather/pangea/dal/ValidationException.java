package com.weather.pangea.dal;

/**
 * Thrown when a service's answer cannot be read, e.g. product info that does not follow the
 * expected format.
 */
public class ValidationException extends Exception {

    /**
     * Exception is Serializable; a fixed version keeps serialized forms readable between builds.
     */
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
