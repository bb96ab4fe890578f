package uk.org.galrivio.xmds;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.UUID;

import app.diagnostics.Logger;
import uk.org.galrivio.device.DeviceAdmin;

public class UuidGenerator
{

    private static String logTag = "XFA:UuidGenerator";

    /**
     * Returns a UUID for the device, derived from the Android ID (or the telephony
     * device ID when the Android ID is a placeholder), falling back to a random UUID.
     *
     * @param context
     *
     * @return Universally unique identifier of the device.
     */
    public static String getDeviceUuid( Context context)
    {
        try{
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (isPlaceholderId(androidId)) {
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    androidId = tm.getDeviceId();

                } catch (SecurityException e) {
                    // Missing permission to read the device id; ignore
                }
            }

            // Turn a usable id into a name-based UUID
            if (!isPlaceholderId(androidId))
            {
                androidId = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
            }

            // Otherwise fall back to a random UUID
            if (isPlaceholderId(androidId))
            {
                androidId = UUID.randomUUID().toString();
            }

            return androidId;

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get WiFi MAC Address
     *
     * @param context
     * @return the MAC address, or an empty string on failure
     */
    @SuppressLint("HardwareIds")
    private static String getWifiMacAddress2(Context context)
    {
        try {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();

            return  wifiInfo.getMacAddress();
        }catch(Exception e){
            Logger.tag(logTag).log("getWifiMacAddress: e = %s" , e.getMessage());
            return "";
        }
    }

    /**
     * Reads the eth0 MAC address from sysfs.
     *
     * @return the MAC address, or an empty string on failure
     */
    private static String readEthernetMacFromFile()
    {
        File file = new File("/sys/class/net/eth0/address");
        try {
            String path = Files.toString(file, Charsets.UTF_8);

            return path.substring(0, 17);
        }catch (Exception e){
            Logger.tag(logTag).log("getEthernetMacAddressFromFile: e = %s" , e.getMessage());
            return "";
        }
    }

    /**
     * Reads the MAC address of the named network interface.
     *
     * @return the MAC address, or an empty string on failure
     */
    private static String getMacFromNetworkInterface(String interfaceName) {
        try {
            NetworkInterface intf = NetworkInterface.getByName(interfaceName);
            if(null == intf) return "";

            byte[] mac = intf.getHardwareAddress();
            StringBuilder buf = new StringBuilder(18);

            for (byte aMac : mac) {
                if (buf.length() > 0) buf.append(':');
                buf.append(String.format("%02x", aMac));
            }
            return buf.toString();

        } catch (Exception e) {
            Logger.tag(logTag).log("getMacAddressFromNetworkInterface: e = %s", e.getMessage());
            return "";
        }
    }

    /**
     * Reads the wlan0 MAC address from sysfs.
     *
     * @return the MAC address, or an empty string on failure
     */
    private static String readWifiMacFromFile()
    {
        File file = new File("/sys/class/net/wlan0/address");
        try {
            String path = Files.toString(file, Charsets.UTF_8);
            return path.substring(0, 17);
        }catch (Exception e){
            Logger.tag(logTag).log("getWifiMacAddressFromFile: e = %s" , e.getMessage());
            return "";
        }
    }


    /**
     * Get device MAC Address, trying each source in turn until one gives a usable value.
     */
    public static String getDeviceMacAddress(Context context) {
        String macAddress = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DeviceAdmin.isDeviceAdmin(context))
        {
            DevicePolicyManager dpm =  DeviceAdmin.getDpm(context);
            macAddress = dpm.getWifiMacAddress(DeviceAdmin.getComponentName(context));
        }

        if( isPlaceholderMac(macAddress) ) {
            macAddress = getMacFromNetworkInterface("wlan0");
            if( isPlaceholderMac(macAddress) ){
                macAddress = getWifiMacAddress2(context);
                if( isPlaceholderMac(macAddress) ){
                    macAddress = getMacFromNetworkInterface("eth0");
                    if( isPlaceholderMac(macAddress) ){
                        macAddress = readEthernetMacFromFile();
                        if( isPlaceholderMac(macAddress) ){
                            macAddress = readWifiMacFromFile();
                        }
                    }
                }

            }
        }

        return macAddress;
    }

    /**
     * Whether the MAC address is empty or a known placeholder value.
     */
    public static boolean isPlaceholderMac(String mac) {
        return Strings.isNullOrEmpty(mac)
                || mac.equals("00:00:00:00:00:00")
                || mac.equals("02:00:00:00:00:00")
                || mac.equals("00:15:18:01:81:31")
        ;
    }
    /**
     * Whether the device id is empty or a known placeholder value.
     */
    private static boolean isPlaceholderId(String androidId) {
        return Strings.isNullOrEmpty(androidId)
                || androidId.equals("9774d56d682e549c")
                || androidId.equals("19764045b48c416a")
                || androidId.equals("4c819f3c-3053-392a-bd53-76fe657e3c88")
        ;
    }
}
