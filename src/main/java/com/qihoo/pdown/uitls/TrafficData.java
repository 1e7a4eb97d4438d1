/*
 * Plain holder pairing download and upload volumes with a tick.
 */
package com.qihoo.pdown.uitls;

public class TrafficData {
    public int downvolume;
    public int upvolume;
    public long tick;
}
