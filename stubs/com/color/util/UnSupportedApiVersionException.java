/*
 * Stand-in for the maker's SDK exception: the running ROM does not support the API called.
 */
package com.color.util;

public class UnSupportedApiVersionException extends Exception {
    public UnSupportedApiVersionException(String message) {
        super(message);
    }
}
