package com.eldefen.control.library.profile;

/** Sends a frame over the UART link of the device with the given MAC address. */
public interface UARTInterface {
    void send(String text, String mac);

    void send(byte[] data, String mac);
}
