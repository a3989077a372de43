/*
 * Carries an error id, message and optional payload; the message-only constructor sets id to -1
 * and payload to null.
 */
package com.lorrara.common;

public class Error {
    public final int id;
    public final String message;

    public Object data1;

    public Error(String message) {
        this(-1, message, null);
    }

    public Error(int id, String message, Object data1) {
        this.id = id;
        this.message = message;
        this.data1 = data1;
    }

    @Override
    public String toString() {
        return "Error id:" + id + "  msg:" + message;
    }
}
