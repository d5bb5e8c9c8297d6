package com.elverel.odata;

/**
 * An OData service answered with a status the protocol cannot go on from.
 */
public class ODataException extends Exception {

    private final int statusCode;

    public ODataException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
