/*
 * Sorts a list of LocationGetter items by distance from a reference location. The caller sets the
 * reference first. Sorting then writes each item's distance in whole meters and orders the list by
 * the items' own compareTo.
 */
package com.synerex.libs.sys.utils;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationNearest {

	public static final float METER_PER_MILES = 1609.344f;
	
	private Location location = null;
	private Location anotherLocation = null;

	public Location getLocation() {
		return location;
	}
	
	/**
	 * The scratch location takes the reference's provider and is replaced during sorting.
	 */
	public void setLocation(Location location) {
		this.location = location;
		if(location!=null){
			if(anotherLocation==null){
				anotherLocation = new Location(location.getProvider());
			}else{
				anotherLocation.setProvider(location.getProvider());
			}
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List sorteByNearestLocation(List locationsGetters, boolean copy){
		List locations = null; 
		if(location!=null&&anotherLocation!=null&&locationsGetters!=null){
			if(copy){
				locations = (List)((ArrayList)locationsGetters).clone();
			}else{
				locations = locationsGetters;
			}
			for(LocationGetter getter:(List<LocationGetter>)locations){
				anotherLocation = getter.getLocation(location.getProvider());
				// Distances are truncated to int meters, so 152.7 m is stored as 152.
				getter.setCurrentDistance((int)location.distanceTo(anotherLocation));
			}
			Collections.sort(locations);
		}
		return locations;
	}
	
	public void destroy(){
		location = null;
		anotherLocation = null;
	}
	
	public interface LocationGetter extends Comparable{
		public Location getLocation(String provider);
		public void setCurrentDistance(int currentDistance);
		public int getCurrentDistance();
	}
}
