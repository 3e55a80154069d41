package com.dortera.fluttertranso;

/**
 * An error reported to Flutter with its code and message; the tag carries what caused it, such as
 * the response.
 */
public class TransoException extends Exception {

    private int code;
    private Object tag;

    public TransoException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
