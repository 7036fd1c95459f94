/*
 * Keeps the user's active parking sessions in memory as a map keyed by session id, and keeps the
 * ActiveParking table and its images in line with that map. refreshActiveParkings swaps in a
 * freshly parsed map and reports whether anything differed. refreshDataBase then deletes the
 * stored rows and images whose session is gone and upserts the rest. It iterates the cached map
 * directly, so the map must be filled first. The map is null until the first refresh, and lookups
 * and filters read it as it stands.
 */
package com.garrovik.mobileapp.data;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActiveParkingController{
    /**
     * Only used to log an error when the cached map holds more than this count. It does not cap
     * the map.
     */
    public static final int MAX_ACTIVE_PARKING = 3;
    public static final String WAS_UPDATE_BROADCAST = "com.garrovik.com.garrovik.mobileapp.data.ActiveParkingController.WAS_UPDATE_BROADCAST";
    private HashMap<Integer,ActiveParkingGson> activeParkings;

    /**
     * Replaces the cached map only when it differs from newParkings, and returns whether it did.
     * Sizes and then each entry (by session key and equals) are compared; an empty current map
     * always counts as changed.
     */
    public synchronized boolean refreshActiveParkings(HashMap<Integer,ActiveParkingGson> newParkings){
        boolean changed = true;
        int sizeCurrent = 0;
        if(activeParkings != null)
            sizeCurrent = activeParkings.size();
        if(sizeCurrent > MAX_ACTIVE_PARKING)
            Log.e("com.garrovik.mobileapp", this.getClass().getName() + " sizeCurrent > "+MAX_ACTIVE_PARKING);


        int sizeNew = 0;
        if(newParkings != null)
            sizeNew = newParkings.size();
        // Example: cache {5:A, 7:B} and new {5:A, 9:C}. Sizes match, but key 7 is missing from the
        // new map, so changed becomes true and the cache is replaced.
        if (sizeCurrent > 0 && sizeCurrent == sizeNew) {
            changed = false;
            for (Map.Entry<Integer, ActiveParkingGson> entry : activeParkings.entrySet()) {
                ActiveParkingGson newActivePark = newParkings.get(entry.getKey());
                if (newActivePark == null || !entry.getValue().equals(newActivePark)) {
                    changed = true;
                    break;
                }
            }
        }

        if(changed){
            if(activeParkings == null)
                activeParkings = new HashMap<>();
            else
                activeParkings.clear();
            // If newParkings is null while the cache is empty, putAll throws, so callers must pass
            // a map when a change is possible.
            activeParkings.putAll(newParkings);
        }
        return changed;
    }
    public synchronized ActiveParkingGson findActiveParkingBySession(int parkingSession){
        ActiveParkingGson payment = null;
        // Returns null both when the session is absent and when the cache is empty. Only the empty
        // case is logged.
        if(activeParkings != null && !activeParkings.isEmpty()){
            payment = activeParkings.get(parkingSession);
        }else
            Log.w("com.garrovik.mobileapp", this.getClass().getName() + "-> findActiveParkingBySession() parkingSession not found :" + parkingSession);
        return payment;
    }

    public ActiveParkingGson findActiveParkingByNumber(String zoneNumber, String spaceNumber){
        ActiveParkingGson found = null;

        // Null or empty arguments return null without searching. Otherwise zone and space must
        // both match exactly, and the first match in hash order wins.
        if(zoneNumber != null && spaceNumber != null && zoneNumber.length() > 0 && spaceNumber.length() > 0 && activeParkings != null && !activeParkings.isEmpty()){
            for (Map.Entry<Integer,ActiveParkingGson> entry : activeParkings.entrySet()){
                ActiveParkingGson payment = entry.getValue();
                if(payment != null && payment.zoneNumber != null && payment.zoneNumber.length() > 0 && payment.spaceNumber != null && payment.spaceNumber.length() > 0
                        && (zoneNumber.compareTo(payment.zoneNumber) == 0 && spaceNumber.compareTo(payment.spaceNumber) == 0)){
                    found = payment;
                    break;
                }
            }
        }
        return found;
    }
    public void refreshDataBase(String login){
        // For each stored session of this login that is no longer cached, deletes the image first
        // and then the row.
        for(ActiveParking stored : ActiveParking.getByLogin(login)){
            if(!activeParkings.containsKey(stored.parkingSession)){
                stored.deleteFile();
                stored.delete();
            }
        }

        ActiveParking item;
        for (Map.Entry<Integer,ActiveParkingGson> entry : activeParkings.entrySet()){
            ActiveParkingGson payment = entry.getValue();
            // Reuses the existing row for the session when there is one, so save updates it.
            // Otherwise a new row is inserted.
            item = ActiveParking.getByParkingSession(entry.getKey());
            if(item == null)
                item = new ActiveParking();
            item.parkingSession = payment.parkingSession;
            item.login = login;
            item.zoneNumber = payment.zoneNumber;
            item.spaceNumber = payment.spaceNumber;
            item.licensePlate = payment.licensePlate;
            // getState never returns null, so a missing state is stored as an empty string.
            item.licenseState = payment.getState();
            item.startedAt = payment.startedAtUtc;
            item.endedAt = payment.endedAtUtc;
            item.type = payment.type;
            item.save();
        }
    }

    public synchronized HashMap<Integer,ActiveParkingGson> getActiveParkings(){
        // Returns the live map, not a copy. Changes made through it change the cache.
        return activeParkings;
    }

    public List<String> getParkingZoneNumbers(){
        // Zones can repeat, and an entry without a zone adds null.
        List<String> res = new ArrayList<>();
        if(activeParkings != null && !activeParkings.isEmpty()) {
            for (Map.Entry<Integer, ActiveParkingGson> entry : activeParkings.entrySet()) {
                ActiveParkingGson value = entry.getValue();
                if (value != null) {
                    res.add(value.zoneNumber);
                }
            }
        }
        return res;
    }

    public HashMap<Integer,ActiveParkingGson> getActiveParkingsByType(String validParkingType, boolean isInvert){
        HashMap<Integer,ActiveParkingGson> parkings = null;
        if(activeParkings != null && !activeParkings.isEmpty() && validParkingType != null && validParkingType.length() > 0) {
            parkings = new HashMap<>();
            for (Map.Entry<Integer, ActiveParkingGson> entry : activeParkings.entrySet()) {
                ActiveParkingGson value = entry.getValue();
                if (value != null) {
                    // The match is a substring test against validParkingType. For example,
                    // "PrePayUsage,DirectUsage" includes a DirectUsage entry. With isInvert,
                    // entries whose type is null or not contained are returned instead. The result
                    // is null when the cache or the filter is empty.
                    boolean isContaint = value.type != null && validParkingType.contains(value.type);
                    if(isInvert)
                        isContaint = !isContaint;
                    if (isContaint) {
                        parkings.put(entry.getKey(), value);
                    }
                }
            }
        }
        return parkings;
    }

    public void destroy(){
        // Empties the map but keeps it, so later lookups see an empty cache rather than null.
        if(activeParkings != null)
            activeParkings.clear();
    }
    //region Controller Broadcast
    public static void updateSignalBroadcast(Context context){
        // The intent carries only the action and no data.
        Intent intent = new Intent();
        intent.setAction(WAS_UPDATE_BROADCAST);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    //endregion

    public void removeParking(int parkingSession) {
        // Removes the session only from the cache. The stored row and image stay until the next
        // refreshDataBase for that login deletes them.
        if(parkingSession > 0 && activeParkings != null && !activeParkings.isEmpty()){
            activeParkings.remove(parkingSession);
        }
    }
}
