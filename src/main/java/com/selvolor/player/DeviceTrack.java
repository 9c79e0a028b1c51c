/*
 * Declares an empty class with no fields or methods.
 */
package com.selvolor.player;

public class DeviceTrack
{
}
