/*
 * Stand-in for the app store's OAPS SDK: the callback of a market request. The
 * shrunk names are the ones the app's code calls.
 */
package com.cdo.oaps.api.a;

public abstract class a {

    public abstract void onResponse(a_2 response);

    /** The answer of a market request: a() is its result code, 1 when the market took it. */
    public static class a_2 {
        private final int mCode;

        public a_2(int code) {
            mCode = code;
        }

        public int a() {
            return mCode;
        }
    }
}
