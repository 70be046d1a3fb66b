// Stand-in for the Newland ME SDK: the standard device modules.
package com.newland.mtype;

public enum ModuleType {
    COMMON_PRINTER
}
