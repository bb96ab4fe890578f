package hardware.usb.support;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

/**
 * Tells whether the player can use an attached USB device: an input device (keyboard, mouse,
 * touch screen) or a storage device.
 */
public class UsbDeviceChecker {
    public static boolean isSupported(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int interfaceClass = device.getInterface(i).getInterfaceClass();
            if (interfaceClass == UsbConstants.USB_CLASS_HID || interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
                return true;
            }
        }
        return false;
    }
}
