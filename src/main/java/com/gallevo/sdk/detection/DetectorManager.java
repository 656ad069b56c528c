/*
 * Owns the event detectors for a trip and feeds them location and motion points. start rebuilds
 * the detector list from the configured event types and the device's sensors, then registers this
 * receiver for new-point broadcasts. onReceive passes each point to every detector in list order,
 * and the static dispatchInOrder does the same for recorded point lists. stop ends each detector
 * and unregisters. getIntentAction defines the local broadcast action names that detectors use for
 * their events.
 */
package com.gallevo.sdk.detection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.data.EventConfig;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SensorAvailability;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DetectorManager extends BroadcastReceiver {

	private ArrayList<EventDetector> detectors;

	private DataPointStore eventSink;
	private LocalBroadcastManager broadcastManager;
	private Context context;

	private EventConfig config;

	/**
	 * Reports availability per public event type without building detectors; SPEEDING and
	 * AGGRESSIVE_ACCELERATION need only the GPS provider, while COLLISION uses AccidentDetector's
	 * accelerometer checks.
	 */
	public static Map<GallevoEventType, Boolean> getEnabledEventTypes(Context context) {
		Map<GallevoEventType, Boolean> result = new HashMap<GallevoEventType, Boolean>();
		SensorAvailability sensorAvailability = SensorAvailability.detect(context);
		result.put(GallevoEventType.SPEEDING, sensorAvailability.isAvailable(android.location.LocationManager.GPS_PROVIDER));
        result.put(GallevoEventType.PHONE_USE, PhoneUseDetector.hasRequiredSensors(sensorAvailability));
		result.put(GallevoEventType.HARD_BRAKE, HardBrakeDetector.hasRequiredSensors(sensorAvailability));
		result.put(GallevoEventType.AGGRESSIVE_ACCELERATION, sensorAvailability.isAvailable(android.location.LocationManager.GPS_PROVIDER));
        result.put(GallevoEventType.COLLISION, AccidentDetector.hasRequiredSensors(context));
		return result;
	}

	/**
	 * Receivers must build the action from the same enum name, for example
	 * "com.gallevo.sdk.HardBrake".
	 */
	public static String getIntentAction(ZDREventType eventType) {
		return "com.gallevo.sdk." + eventType.name();
	}

	/**
	 * The public constructor uses the LocalBroadcastManager instance for the context; the private
	 * one takes a manager directly.
	 */
	public DetectorManager(Context context, DataPointStore eventSink, EventConfig config) {
		this(context, eventSink, LocalBroadcastManager.getInstance(context), config);
	}

	private DetectorManager(Context context, DataPointStore eventSink, LocalBroadcastManager broadcastManager, EventConfig config) {
		this.context = context;
		this.broadcastManager = broadcastManager;
		this.detectors = new ArrayList<EventDetector>();
		this.eventSink = eventSink;
		this.config = config;
	}

	/**
	 * Unknown actions are ignored, as are intents that carry no point under kKeyNewPoint.
	 */
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("kNotificationNewMotionPoint")) {
			Motion motion = intent.getParcelableExtra("kKeyNewPoint");
			if (motion != null) {
				for (EventDetector det : detectors) {
					det.onMotion(motion);
				}
			}
		} else if (intent.getAction().equals("kNotificationNewGPSPoint")) {
			GPS gps = intent.getParcelableExtra("kKeyNewPoint");
			if (gps != null) {
				for (EventDetector det : detectors) {
					det.onGps(gps);
				}
			}
		}
	}

	// Feeds GPS and motion points to the detectors in timestamp order
	public static void dispatchInOrder(List<EventDetector> detectors, List<GPS> gpsPoints, List<Motion> motionPoints) {
		int gi = 0;
		int mi = 0;
		int nGPS = gpsPoints.size();
		int nMotion = motionPoints.size();

		while (gi < nGPS || mi < nMotion) {
			// GPS goes first only when its timestamp is strictly earlier, so ties go to motion:
			// GPS at 5 and 10 with motion at 10 gives GPS 5, motion 10, GPS 10. Once one list runs
			// out, the other drains.
			boolean sendGPS = gi < nGPS ? gpsPoints.get(gi).timestamp < (mi < nMotion ? motionPoints.get(mi).timestamp : Long.MAX_VALUE) : false;
			if (sendGPS) {
				for (EventDetector det : detectors) {
					det.onGps(gpsPoints.get(gi));
				}
				gi++;
			} else {
				for (EventDetector det : detectors) {
					det.onMotion(motionPoints.get(mi));
				}
				mi++;
			}
		}
	}

	/**
	 * Calling start again discards the current detector list and builds a new one.
	 */
	public synchronized void start(long tripStartTimestamp) {
		this.detectors.clear();
		// Likewise the receiver is registered once, however many times start is called.
		this.broadcastManager.unregisterReceiver(this);
		boolean usePostedSpeedLimits = config.usesPostedSpeedLimit();

		// The trip trail detector is added first, so it receives each point before any event
		// detector.
		this.detectors.add(new TripTrailDetector(eventSink, broadcastManager, tripStartTimestamp, usePostedSpeedLimits));

		SensorAvailability sensorAvailability = SensorAvailability.detect(context);
		// Only event types in the config are considered, each added only if its sensor check
		// passes; types without a case are skipped.
		for (ZDREventType eventType : config.eventConfigs.keySet()) {
			switch (eventType) {
				case Accident:
					if (AccidentDetector.hasRequiredSensors(context)) {
						this.detectors.add(new AccidentDetector(context,eventSink, broadcastManager, config.getConfig(ZDREventType.Accident), tripStartTimestamp));
					}
					break;
				case OverSpeeding:
					boolean gpsEnabled = sensorAvailability.isAvailable(android.location.LocationManager.GPS_PROVIDER);
					// With posted speed limits in use, no SpeedingDetector is created even when
					// GPS is available.
					if (gpsEnabled && !usePostedSpeedLimits) {
						this.detectors.add(new SpeedingDetector(eventSink, broadcastManager, tripStartTimestamp));
					}
					break;
				case PhoneUse:
                    if (PhoneUseDetector.hasRequiredSensors(sensorAvailability)) {
                        this.detectors.add(new PhoneUseDetector(tripStartTimestamp, eventSink, broadcastManager));
                    }
					break;
				case HardBrake:
					if (HardBrakeDetector.hasRequiredSensors(sensorAvailability)) {
						this.detectors.add(new HardBrakeDetector(eventSink, broadcastManager, tripStartTimestamp));
					}
					break;
				case AggressiveAcceleration:
					gpsEnabled = sensorAvailability.isAvailable(android.location.LocationManager.GPS_PROVIDER);
					if (gpsEnabled) {
						this.detectors.add(new AggressiveAccelerationDetector(eventSink, broadcastManager, tripStartTimestamp));
					}
					break;
			}
		}
		// Both actions are handled by the same onReceive.
		this.broadcastManager.registerReceiver(this, new IntentFilter("kNotificationNewMotionPoint"));
		this.broadcastManager.registerReceiver(this, new IntentFilter("kNotificationNewGPSPoint"));
		Logger.info("Started Event Detection");
	}

	/**
	 * Every detector gets the same stop time; after the list is cleared, a late onReceive reaches
	 * no detector.
	 */
	public synchronized void stop(long stopTimestamp) {
		for (EventDetector det : this.detectors) {
			det.stop(stopTimestamp);
		}

		this.broadcastManager.unregisterReceiver(this);
		this.detectors.clear();
	}
}
