/*
 * Turns a scanned code string into a ParkingSpace by removing the zone and space prefixes and
 * splitting what is left on semicolons.
 */
package com.garrovik.mobileapp.data;

public class QRCodeParser {

    private static final String ZONE_PREFIX = "mPay:Z:";
    private static final String DIVIDER_SPLIT = ";";

    private static final String SPACE_PREFIX = "S:";

    public static ParkingSpace parse(String aCode) {
        ParkingSpace parkingSpace = null;
        if (aCode != null && aCode.isEmpty() == false) {
            String buffer = new String(aCode);
            // replace removes each prefix wherever it appears, not only at the start:
            // "mPay:Z:105;S:12" becomes "105;12", giving zone "105" and space "12".
            buffer = buffer.replace(ZONE_PREFIX , "");
            buffer = buffer.replace(SPACE_PREFIX , "");
            String [] parts = buffer.split(DIVIDER_SPLIT);
            // split never returns null; a code with no semicolon gives a zone only, a bare
            // "mPay:Z:" gives zone "", and ";" splits to an empty array so null is returned.
            if (parts != null && parts.length > 0) {
                parkingSpace = new ParkingSpace();
                parkingSpace.zoneNumber = parts[0];
                if (parts.length > 1) {
                    parkingSpace.spaceNumber = parts[1];
                }
            }
        }
        return parkingSpace;
    }

}
