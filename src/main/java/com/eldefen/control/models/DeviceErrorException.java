/*
 * Checked exception carrying a message plus the raw error bytes, which getErrorCodes returns as
 * the same array reference.
 */
package com.eldefen.control.models;

public class DeviceErrorException extends Exception {

    byte[] errorCodes;

    public byte[] getErrorCodes() {
        return errorCodes;
    }

    public DeviceErrorException(String message, byte[] errorCodes) {
        super(message);

        this.errorCodes = errorCodes;
    }
}
