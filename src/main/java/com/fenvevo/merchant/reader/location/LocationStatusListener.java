package com.fenvevo.merchant.reader.location;

/**
 * Answer of LocationManager.areLocationServicesEnabled.
 */
public interface LocationStatusListener
{
    /**
     * @param aIsUsable true when location can be used now
     * @param aIsUnresolvable true when the user cannot be asked to fix it
     */
    void onStatus(boolean aIsUsable, boolean aIsUnresolvable);
}
