package com.gallevo.sdk.drive;

/**
 * States of the drive detection state machine. STOP is entered only through
 * TripStateMachine.stop().
 */
public enum DriveStartType {
    START,
    READY_FOR_DRIVE,
    READY_FOR_DRIVE_GPS_ON,
    MAYBE_IN_DRIVE,
    IN_DRIVE,
    DRIVE_ENDING,
    DRIVE_ENDING_BY_WALKING,
    MANUAL_DRIVE,
    AUTO_DETECTION_OFF,
    STOP
}
