/*
 * Wraps LocationManager to stream position updates to a delegate and to read the last known fix,
 * gating GPS results on a satellite count. The constructor fetches the manager and builds one
 * listener. On Android N and later it also registers a GNSS status callback that keeps
 * satellitesCount current. start re-registers the listener with the configured provider, minTime
 * and minDistance, so setter changes take effect only on the next start. stop removes the
 * listener. destroy also unregisters the GNSS callback and drops the manager, after which start
 * does nothing.
 */
package com.synerex.libs.sys.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Вспомогательный класс для работы с {@link LocationManager}
 * 
 * 
 * */
public class LocationHandler {

	private String provider = LocationManager.GPS_PROVIDER;
	/**
	 * Zero by default, so the satellite check in getLastKnownLocation passes until a higher value
	 * is set.
	 */
	private int minSatellites = 0;
	private long minTime = 0;
	private float minDistance = 0;
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	/**
	 * Filled by the GNSS callback on N and later, or recounted on each getSatellitesCount call on
	 * older releases.
	 */
	private int satellitesCount = 0;
	private LocationChangedDelegate locationChangedDelegate = null;
	private GnssStatus.Callback gnssStatusCallback = null;
	
	/**
	 * Делегат на изменение позиции
	 * 
	 * */
	public interface LocationChangedDelegate{
		void onLocationChanged(Location location);
	}
	
	/**
	 * LocationHandler(). 
	 * 
	 * @param context - контекст.
	 * */
	public LocationHandler(Context context){
		// The manager is looked up once and kept until destroy.
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		initLocationListener();
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public int getMinSatellites() {
		return minSatellites;
	}

	public void setMinSatellites(int minSatellites) {
		this.minSatellites = minSatellites;
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public float getMinDistance() {
		return minDistance;
	}

	public void setMinDistance(float minDistance) {
		this.minDistance = minDistance;
	}

	private void initLocationListener(){
		if(locationListener==null){
			locationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					
				}
				
				@Override
				public void onProviderEnabled(String provider) {
					
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					
				}
				
				// Position updates are dropped while no delegate is set.
				@SuppressWarnings("synthetic-access")
				@Override
				public void onLocationChanged(Location location) {
					if(locationChangedDelegate!=null){
						locationChangedDelegate.onLocationChanged(location);
					}
				}
			};
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				gnssStatusCallback = new GnssStatus.Callback() {

					@SuppressWarnings("synthetic-access")
					@Override
					public void onSatelliteStatusChanged(GnssStatus status) {
						super.onSatelliteStatusChanged(status);
						// Counts every satellite in the status, whether or not it was used in a
						// fix.
						satellitesCount = status.getSatelliteCount();
					}
				};
				// Registered here during construction and unregistered only in destroy.
				locationManager.registerGnssStatusCallback(gnssStatusCallback);
			}
			
		}
	}
	
	public int getSatellitesCount(){
		// Before N there is no callback, so satellites are counted from GpsStatus, taking only
		// those used in the last fix.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
			if(locationManager!=null){
				satellitesCount = 0;
				@SuppressLint("MissingPermission")
				GpsStatus status = locationManager.getGpsStatus(null);
				Iterable<GpsSatellite> satellites = status.getSatellites();
				for(GpsSatellite sp:satellites){
					if(sp.usedInFix()){
						satellitesCount++;
					}
				}
			}
		}
		return satellitesCount;
	}
	
	/**
	 * Запрос последней позиции
	 * 
	 * @return {@link Location} or null
	 * */
	@SuppressWarnings("deprecation")
	@SuppressLint("MissingPermission")
	public Location getLastKnownLocation(){
		Location location = null;
		if(provider!=null){
			boolean enabled = locationManager.isProviderEnabled(provider);
			if(enabled){
				// Only the GPS provider is held to minSatellites; other providers return their
				// last location directly.
				if(provider.compareToIgnoreCase(LocationManager.GPS_PROVIDER)==0){
					if(getSatellitesCount()>=minSatellites){
						location = locationManager.getLastKnownLocation(provider);
					}
				}else{
					location = locationManager.getLastKnownLocation(provider);
				}
			}
		}
		return location;
	}
	
	/**
	 * Стартуем запрос позиции
	 * */
	@SuppressWarnings("deprecation")
	public void start(){
		// Removing the listener first lets a repeated call apply new provider and interval
		// settings.
		stop();
		if(locationManager!=null){
			if(provider!=null){
				boolean enabled = locationManager.isProviderEnabled(provider);
				// A disabled provider is skipped without any report; start must be called again
				// once the provider is enabled.
				if(enabled && locationListener!=null){
					locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
				}
			}
		}
	}
	
	/**
	 * Останавливаем запрос позиции.
	 * 
	 * */
	public void stop(){
		if(locationManager!=null&&locationListener!=null){
			locationManager.removeUpdates(locationListener);
		}
	}
	
	public void destroy(){
		stop();
		if(locationManager!=null&&gnssStatusCallback!=null){
			locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
		}
		locationManager = null;
		locationListener = null;
		locationChangedDelegate = null;
	}
	
	public void setLocationChangedDelegate(LocationChangedDelegate locationChangedDelegate){
		this.locationChangedDelegate = locationChangedDelegate;
	}
	
}
