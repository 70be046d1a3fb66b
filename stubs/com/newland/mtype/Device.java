// Stand-in for the Newland ME SDK: the connected device and its modules.
package com.newland.mtype;

import com.newland.mtype.module.common.printer.Printer;

public class Device {
    private final Printer printer = new Printer();

    public Module getStandardModule(ModuleType type) {
        return type == ModuleType.COMMON_PRINTER ? printer : null;
    }
}
