// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
