// Stand-in for the Newland ME SDK: the device connection was closed.
package com.newland.mtype;

public class ConnectionCloseEvent {
    private final boolean success;

    public ConnectionCloseEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() { return success; }

    public boolean isFailed() { return !success; }
}
