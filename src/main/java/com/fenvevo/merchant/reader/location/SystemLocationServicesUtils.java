package com.fenvevo.merchant.reader.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over the system's android.location.LocationManager.
 */
public final class SystemLocationServicesUtils
{
    /**
     * The enabled providers that can produce a fix of their own. The passive provider only
     * relays other providers' fixes, so it is left out.
     */
    public static List<String> getEnabledProviders(android.location.LocationManager aSystemLocationManager)
    {
        List<String> aProviders = new ArrayList<>(aSystemLocationManager.getProviders(true));
        aProviders.remove(android.location.LocationManager.PASSIVE_PROVIDER);
        return aProviders;
    }
}
