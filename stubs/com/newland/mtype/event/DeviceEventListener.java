// Stand-in for the Newland ME SDK: receives device events.
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<E> {
    void onEvent(E event, Handler handler);

    Handler getUIHandler();
}
