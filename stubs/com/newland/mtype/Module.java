// Stand-in for the Newland ME SDK: a device module.
package com.newland.mtype;

public interface Module {
}
