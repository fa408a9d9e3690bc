package com.weather.pangea.layer;

/**
 * Thrown when a layer cannot be set up, for instance because a resource it needs cannot be read.
 */
public class InitializationException extends Exception {

    /**
     * Fixed, since exceptions are Serializable through Throwable.
     */
    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
