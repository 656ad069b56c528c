/*
 * Immutable quaternion; PhoneUseDetector uses it to hold device orientation and to compute the
 * rotation between two samples through multiply.
 */
package com.gallevo.sdk.detection;

import java.io.Serializable;

public final class Quaternion implements Serializable{
    final double w, x, y, z;
    /**
     * PhoneUseDetector treats squared norms below this tiny positive value as zero.
     */
    static final double MIN_NORMAL = Double.longBitsToDouble(0x0010000000000000L);

    public Quaternion(double ww, double xx, double yy, double zz){
        this.w = ww;
        this.x = xx;
        this.y = yy;
        this.z = zz;
    }

    //1 0 0 0 ---> multiply this with any quaternion to get that quaternion
    public static Quaternion multiply(Quaternion a, Quaternion b){
        // Hamilton product a·b; order matters, so multiply(q2, inv) applies inv first.
        return new Quaternion(
                a.w*b.w - a.x*b.x - a.y*b.y - a.z*b.z,
                a.w*b.x + a.x*b.w + a.y*b.z - a.z*b.y,
                a.w*b.y - a.x*b.z + a.y*b.w + a.z*b.x,
                a.w*b.z + a.x*b.y - a.y*b.x + a.z*b.w
        );
    }
}
