/* Stand-in for the Dynamicode P27 SDK (com.dynamicode.p26.mzf.lib.*): a Bluetooth LE device. */
package com.dynamicode.p26.mzf.lib.bluetooth4;

public class DcBleDevice {
}
