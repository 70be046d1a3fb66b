// Stand-in for the Newland ME SDK: connects to the terminal's device through its driver.
package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.nseries3.NS3ConnParams;

public class DeviceManager {
    private DeviceEventListener<ConnectionCloseEvent> listener;
    private Device device;

    DeviceManager() {
    }

    public void init(Context context, String driverName, NS3ConnParams params, DeviceEventListener<ConnectionCloseEvent> listener) {
        this.listener = listener;
    }

    public void connect() {
        device = new Device();
    }

    public Device getDevice() {
        return device;
    }
}
