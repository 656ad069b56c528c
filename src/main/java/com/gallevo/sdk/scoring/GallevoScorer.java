/*
 * Turns a trip and its events into a score from 0 to 100. The events are summed into one penalty,
 * the trip distance scales that penalty per 10 km, and the result is clamped at 0. A single shared
 * instance with no fields serves all callers.
 */
package com.gallevo.sdk.scoring;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Trip;

import java.util.List;

/**
 * Drive score from 0 to 100. Each behaviour event costs points: a hard brake or aggressive
 * acceleration 2 (4 at severity 2), a speeding event 3, phone use 2 per started minute. The sum is
 * taken per 10 km driven, trips under 10 km counting as 10 km, subtracted from 100 and clamped at 0.
 * Other event types (accident, missing trip section) cost nothing. For example, 3 light brakes and
 * one 90 s phone use on a 25 km trip cost (6 + 4) / 2.5 = 4 points: score 96.
 */
public final class GallevoScorer {
    private static final GallevoScorer INSTANCE = new GallevoScorer();

    public static GallevoScorer getInstance() {
        return INSTANCE;
    }

    public double computeScore(Trip trip, List<Event> events) {
        double penalty = 0;
        for (Event event : events) {
            switch (event.eventType) {
                case HardBrake:
                case AggressiveAcceleration:
                    penalty += event.severity >= 2 ? 4 : 2;
                    break;
                case OverSpeeding:
                    penalty += 3;
                    break;
                case PhoneUse:
                    // Rounds the phone-use span up to whole minutes: 60000 ms gives 1 and 60001 ms
                    // gives 2. A zero span gives 0, which the next line raises to 1, so it still
                    // costs 2 points.
                    long startedMinutes = (event.timestampEnd - event.timestamp + 59999) / 60000;
                    penalty += 2 * Math.max(1, startedMinutes);
                    break;
                default:
                    break;
            }
        }
        // Distance is read in metres. A 3000 m trip gives 0.3, which is raised to 1, so its whole
        // penalty counts against the score.
        double tenKmUnits = Math.max(1.0, trip.distance / 10000.0);
        return Math.max(0.0, 100.0 - penalty / tenKmUnits);
    }
}
