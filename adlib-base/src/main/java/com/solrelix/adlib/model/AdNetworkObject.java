package com.solrelix.adlib.model;

import android.os.Bundle;

import com.solrelix.adlib.utils.AdNetwork;

/**
 * One ad network as an adapter sees it: the name reported to the tracker, the network's ids from
 * the server config and the request extras.
 */
public class AdNetworkObject {
    private String mName;
    private String mKey;
    private String mKey2;
    private AdNetwork mAdNetwork;
    private Bundle mExtras;

    public AdNetworkObject(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getKey2() {
        return mKey2;
    }

    public void setKey2(String key2) {
        mKey2 = key2;
    }

    public AdNetwork getAdNetwork() {
        return mAdNetwork;
    }

    public void setAdNetwork(AdNetwork adNetwork) {
        mAdNetwork = adNetwork;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public void setExtras(Bundle extras) {
        mExtras = extras;
    }
}
