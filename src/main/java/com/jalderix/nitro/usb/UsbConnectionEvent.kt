/*
 * Names three connection events, each paired with a fixed integer value.
 */
package com.jalderix.nitro.usb

enum class UsbConnectionEvent(val value: Int) {
    READABLE(0),
    ERROR(1),
    CLOSE(2);

    companion object
}
