/*
 * Zone and space number pair built by QRCodeParser.parse from a scanned code.
 */
package com.garrovik.mobileapp.data;

public class ParkingSpace {
    public String spaceNumber;
    public String zoneNumber;
}
