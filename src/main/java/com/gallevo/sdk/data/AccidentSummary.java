package com.gallevo.sdk.data;

/**
 * A trip summary sent at once when an accident is detected: the trip so far, with its events and
 * trail up to the accident. Not stored.
 */
public class AccidentSummary extends TripSummary {
}
