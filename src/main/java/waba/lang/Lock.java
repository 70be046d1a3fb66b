package waba.lang;

/**
 * Lock holds monitor information
 */

public class Lock
{
    private int lockCount;
    private int lockOwner;
    private int lockWaitlist;
}
