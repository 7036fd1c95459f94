package com.garrovik.mobileapp.data;

/**
 * Turns a scanned "mPay:Z:<zone>;S:<space>" text into a ParkingSpace.
 */
public class QRCodeParser {

    private static final String PATTERN_1 = "mPay:Z:";
    private static final String DIVIDER_SPLIT = ";";

    private static final String PATTERN_2 = "S:";

    public static ParkingSpace parse(String aCode) {
        ParkingSpace parkingSpace = null;
        if (aCode != null && aCode.isEmpty() == false) {
            String buffer = new String(aCode);
            // replace removes every occurrence, including inside the zone or space text itself.
            buffer = buffer.replace(PATTERN_1 , "");
            buffer = buffer.replace(PATTERN_2 , "");
            // split drops trailing empty parts, so "Z1;" gives only a zone; text without ";"
            // becomes the whole zone.
            String [] list = buffer.split(DIVIDER_SPLIT);
            if (list != null && list.length > 0) {
                parkingSpace = new ParkingSpace();
                parkingSpace.zoneNumber = list[0];
                if (list.length > 1) {
                    parkingSpace.spaceNumber = list[1];
                }
            }
        }
        // Null only for null or empty input; any other text produces a space, even if it lacks the
        // prefix.
        return parkingSpace;
    }

}
