/*
 * Kind of a GallevoEvent; SPEEDING events also carry speedingInfo.
 */
package com.gallevo.sdk;

public enum GallevoEventType {
  SPEEDING,
  PHONE_USE,
  HARD_BRAKE,
  AGGRESSIVE_ACCELERATION,
  COLLISION
}
