package br.com.melsatix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import standin.SatDevice;

/**
 * Plugs the SAT stand-in into Robolectric's USB: {@link #attach} lists it in the UsbManager with
 * permission granted, and the {@link Connection} shadow (give it to the test with
 * {@code @Config(shadows = SatUsb.Connection.class)}) carries the bulk transfers of a connection
 * to that device: OUT to the device, IN from it. Robolectric's own ShadowUsbDeviceConnection
 * writes every transfer, reads included, to its outgoing pipe and never hands back data.
 */
public class SatUsb {
    private static final Map<String, SatDevice> devices = new HashMap<>();

    public static SatDevice attach(Context context, SatDevice sat) {
        UsbDevice device = sat.usbDevice("/dev/bus/usb/001/002");
        devices.put(device.getDeviceName(), sat);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return sat;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realConnection;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            SatDevice sat = devices.get(device.getDeviceName());
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                return sat.recebe(buffer, offset, length);
            return sat.envia(buffer, offset, length);
        }
    }
}
