// Stand-in for the card-reader SDK's remote configuration: no remote values are fetched, so
// every flag keeps its default, off.
package com.fenvevo.analyticskit;

public class RemoteConfig {

    public boolean boolForIdentifier(String identifier) {
        return false;
    }
}
