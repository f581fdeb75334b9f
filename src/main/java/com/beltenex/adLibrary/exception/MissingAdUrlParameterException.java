package com.beltenex.adLibrary.exception;

/**
 * Thrown when an ad is requested before the screen map was set.
 */
public class MissingAdUrlParameterException extends RuntimeException {

    public MissingAdUrlParameterException(String message) {
        super(message);
    }
}
