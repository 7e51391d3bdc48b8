/*
 * Stand-in for the Crashlytics kit of the Fabric SDK, which no registry serves.
 */
package com.crashlytics.android;

/**
 * This class has no members, unlike the real kit with its logging methods.
 */
public class Crashlytics {
}
