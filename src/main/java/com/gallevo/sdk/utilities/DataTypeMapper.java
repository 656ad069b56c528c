/*
 * Translates between the SDK's DataPoint classes and the thrift ZDRDataType values, and from
 * ZDREventType to the public GallevoEventType. The static block builds two fixed lists, which the
 * getters hand out as they are. Three lookups do the per-value conversions and return null for
 * anything they do not cover. The lookups are not exact inverses: Trip.class maps to
 * ZDRDataType.TripSummary, which maps back to TripSummary.class. PartialTrip, TripTrail and
 * GPSDerivedFeature have no ZDRDataType.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.AccidentRawGravity;
import com.gallevo.sdk.data.AccidentSummary;
import com.gallevo.sdk.data.Battery;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GPSDerivedFeature;
import com.gallevo.sdk.data.Geofence;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RawAccelerometer;
import com.gallevo.sdk.data.RawGravity;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.SdkLog;
import com.gallevo.sdk.data.SpeedBand;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.thrift.ZDRDataType;
import com.gallevo.sdk.thrift.ZDREventType;

import java.util.ArrayList;

public final class DataTypeMapper {
    /**
     * Nineteen DataPoint subclasses in registration order. The getter returns this same list
     * object, so a caller that adds or removes entries changes it for every other caller.
     */
    private static ArrayList<Class<? extends DataPoint>> dataPointClasses = new ArrayList<>();
    /**
     * Twelve thrift types, a narrower set than dataPointClasses: Event, Trip, AccidentMotion,
     * RawAccelerometer and RawGravity are among those not listed here.
     */
    private static ArrayList<ZDRDataType> zdrDataTypes;

    static {
        dataPointClasses.add(Battery.class);
        dataPointClasses.add(ClientSnapshot.class);
        dataPointClasses.add(Driver.class);
        dataPointClasses.add(Event.class);
        dataPointClasses.add(Geofence.class);
        dataPointClasses.add(GPS.class);
        dataPointClasses.add(Motion.class);
        dataPointClasses.add(AccidentMotion.class);
        dataPointClasses.add(Trip.class);
        dataPointClasses.add(PartialTrip.class);
        dataPointClasses.add(RecognizedActivity.class);
        dataPointClasses.add(RawAccelerometer.class);
        dataPointClasses.add(AccidentRawAccelerometer.class);
        dataPointClasses.add(RawGravity.class);
        dataPointClasses.add(AccidentRawGravity.class);
        dataPointClasses.add(SdkLog.class);
        dataPointClasses.add(TripTrail.class);
        dataPointClasses.add(SpeedBand.class);
        dataPointClasses.add(GPSDerivedFeature.class);
        // This list has its own order and is not index-aligned with dataPointClasses, so position
        // i in one says nothing about position i in the other.
        zdrDataTypes = new ArrayList<>();
        zdrDataTypes.add(ZDRDataType.Battery);
        zdrDataTypes.add(ZDRDataType.Driver);
        zdrDataTypes.add(ZDRDataType.GeoFence);
        zdrDataTypes.add(ZDRDataType.GPS);
        zdrDataTypes.add(ZDRDataType.Motion);
        zdrDataTypes.add(ZDRDataType.RecognizedActivity);
        zdrDataTypes.add(ZDRDataType.TripSummary);
        zdrDataTypes.add(ZDRDataType.AccidentRawAccelerometer);
        zdrDataTypes.add(ZDRDataType.AccidentRawGravity);
        zdrDataTypes.add(ZDRDataType.SdkLog);
        zdrDataTypes.add(ZDRDataType.ClientSnapshot);
        zdrDataTypes.add(ZDRDataType.SpeedBand);
    }

    public static ArrayList<Class<? extends DataPoint>> getDataPointClasses() {
        return dataPointClasses;
    }

    public static ArrayList<ZDRDataType> getZdrDataTypes() {
        return zdrDataTypes;
    }

    /**
     * The switch is on an enum, so a null argument throws NullPointerException before any case is
     * tested. Both Trip and TripSummary resolve to TripSummary.class, so the result cannot tell
     * them apart. Any value without a case yields null, which callers must handle.
     */
    public static Class<? extends DataPoint> toDataPointClass(ZDRDataType dataType) {
        switch (dataType) {
            case Battery:
                return Battery.class;
            case ClientSnapshot:
                return ClientSnapshot.class;
            case Driver:
                return Driver.class;
            case Event:
                return Event.class;
            case GeoFence:
                return Geofence.class;
            case GPS:
                return GPS.class;
            case Motion:
                return Motion.class;
            case AccidentMotion:
                return AccidentMotion.class;
            // Trip data is read into the TripSummary class, not into Trip.
            case Trip:
                return TripSummary.class;
            case RecognizedActivity:
                return RecognizedActivity.class;
            case RawAccelerometer:
                return RawAccelerometer.class;
            case AccidentRawAccelerometer:
                return AccidentRawAccelerometer.class;
            case RawGravity:
                return RawGravity.class;
            case AccidentRawGravity:
                return AccidentRawGravity.class;
            case SdkLog:
                return SdkLog.class;
            case TripSummary:
                return TripSummary.class;
            case AccidentSummary:
                return AccidentSummary.class;
            case SpeedBand:
                return SpeedBand.class;
            default:
                return null;
        }
    }

    /**
     * Compares with == against each exact Class object, so a subclass of, say, GPS does not match
     * GPS.class and falls through to null; a null argument also returns null.
     */
    public static ZDRDataType toZdrDataType(Class<? extends DataPoint> cls) {
        if (cls == Battery.class) {
            return ZDRDataType.Battery;
        }
        if (cls == ClientSnapshot.class) {
            return ZDRDataType.ClientSnapshot;
        }
        if (cls == Driver.class) {
            return ZDRDataType.Driver;
        }
        if (cls == Event.class) {
            return ZDRDataType.Event;
        }
        if (cls == Geofence.class) {
            return ZDRDataType.GeoFence;
        }
        if (cls == GPS.class) {
            return ZDRDataType.GPS;
        }
        if (cls == Motion.class) {
            return ZDRDataType.Motion;
        }
        if (cls == AccidentMotion.class) {
            return ZDRDataType.AccidentMotion;
        }
        // Trip.class and TripSummary.class both produce ZDRDataType.TripSummary; this method never
        // returns ZDRDataType.Trip.
        if (cls == Trip.class) {
            return ZDRDataType.TripSummary;
        }
        if (cls == RecognizedActivity.class) {
            return ZDRDataType.RecognizedActivity;
        }
        if (cls == RawAccelerometer.class) {
            return ZDRDataType.RawAccelerometer;
        }
        if (cls == AccidentRawAccelerometer.class) {
            return ZDRDataType.AccidentRawAccelerometer;
        }
        if (cls == RawGravity.class) {
            return ZDRDataType.RawGravity;
        }
        if (cls == AccidentRawGravity.class) {
            return ZDRDataType.AccidentRawGravity;
        }
        if (cls == SdkLog.class) {
            return ZDRDataType.SdkLog;
        }
        if (cls == TripSummary.class) {
            return ZDRDataType.TripSummary;
        }
        if (cls == AccidentSummary.class) {
            return ZDRDataType.AccidentSummary;
        }
        if (cls == SpeedBand.class) {
            return ZDRDataType.SpeedBand;
        }
        // Reached by the registered classes PartialTrip, TripTrail and GPSDerivedFeature, as well
        // as by any class not tested above.
        return null;
    }

    /**
     * Only five event kinds have a public counterpart. Every other ZDREventType gives null, and a
     * null argument throws NullPointerException from the switch.
     */
    public static GallevoEventType toGallevoEventType(ZDREventType eventType) {
        switch (eventType) {
            case OverSpeeding:
                return GallevoEventType.SPEEDING;
            case PhoneUse:
                return GallevoEventType.PHONE_USE;
            case HardBrake:
                return GallevoEventType.HARD_BRAKE;
            case AggressiveAcceleration:
                return GallevoEventType.AGGRESSIVE_ACCELERATION;
            // The thrift Accident event surfaces as COLLISION.
            case Accident:
                return GallevoEventType.COLLISION;
            default:
                return null;
        }
    }
}
