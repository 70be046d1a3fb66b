// Stand-in for the Newland ME SDK: connection parameters of an N-series (N910) terminal.
package com.newland.mtypex.nseries3;

public class NS3ConnParams {
}
