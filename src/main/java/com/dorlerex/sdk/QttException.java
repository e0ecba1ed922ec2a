/*
 * Checked exception raised by the engine and tone init methods when the native layer returns -1;
 * constructors pass straight to Exception.
 */
package com.dorlerex.sdk;

public class QttException extends Exception {
    public QttException() {
    }

    public QttException(String detailMessage) {
        super(detailMessage);
    }

    public QttException(Throwable throwable) {
        super(throwable);
    }

    public QttException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
