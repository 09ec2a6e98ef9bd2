/*
 * Pairs a billing response code with a message. isSuccess and isFailure look only at the code, and
 * toString shows both for logs.
 */
package com.rennenia.applib.utils;

/**
 * Outcome of a billing call: response 0 is success.
 */
public class IabResult {

    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example, a cancelled purchase prints "IabResult: User canceled. (response -1005)".
        return "IabResult: " + message + " (response " + response + ")";
    }
}
