/*
 * Settings that PushManager keeps for each package. networkType keeps its 0 default when there was
 * no active network at init.
 */
package com.obretor.push;

public final class PushConfig {
    public int    networkType = 0;
    public String hostName;
}
