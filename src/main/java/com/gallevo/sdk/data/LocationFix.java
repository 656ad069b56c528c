/*
 * Plain mutable holder for one location sample, with no behavior.
 */
package com.gallevo.sdk.data;

public final class LocationFix {

    public long timestamp;
    public double latitude;
    public double longitude;
    public int course;
    public double rawSpeed;

}
