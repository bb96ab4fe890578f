/*
 * Only logs USB attachments. For the device-attached action it reads the attached device and logs
 * whether UsbDeviceChecker supports it, with vendor and device ids, adding the device name for
 * supported devices. Other actions do nothing.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.diagnostics.Logger;

import hardware.usb.support.UsbDeviceChecker;

public class UsbDeviceAttachedReceiver extends BroadcastReceiver {
    private final String tag;

    public UsbDeviceAttachedReceiver() {
        tag = "UsbDeviceAttachedReceiver";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            // An attach intent without the device extra is logged as having no device rather than
            // skipped silently.
            if (device != null) {
                boolean intentTriggeredSupportedDevice = UsbDeviceChecker.isSupported(device);

                if (intentTriggeredSupportedDevice) {
                    // The %s placeholders are filled in order: vendor id, device id, then device
                    // name.
                    Logger.forTag(tag).log("onReceive: Supported USB Device attached: vendorId = %s, deviceId = %s, name = %s",
                            device.getVendorId(), device.getDeviceId(), device.getDeviceName());
                } else {
                    Logger.forTag(tag).log("onReceive: Unsupported USB Device attached: vendorId = %s, deviceId = %s",
                            device.getVendorId(), device.getDeviceId());
                }
            } else {
                Logger.forTag(tag).log("onReceive: No USB Device");
            }
        }
    }
}
