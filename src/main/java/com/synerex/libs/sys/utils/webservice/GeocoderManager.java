/*
 * Geocodes an address on a daemon thread and hands the response or the IOException to a delegate.
 * geocode starts the thread, which calls the synchronized geocodeCurrThread and then routes the
 * outcome through onResponse or onException. When built with isUiThread true, those post to a
 * Handler bound to the constructing thread's Looper; otherwise the delegate runs on the worker
 * thread. The request builder, the geocoder and the last request and response are shared by all
 * calls.
 */
package com.synerex.libs.sys.utils.webservice;

import android.os.Handler;

import com.google.code.geocoder.Geocoder;
import com.google.code.geocoder.GeocoderRequestBuilder;
import com.google.code.geocoder.model.GeocodeResponse;
import com.google.code.geocoder.model.GeocoderRequest;

import java.io.IOException;

/**
 * Runs geocoding requests on a background thread and reports the outcome to a {@link Delegate}.
 */
public class GeocoderManager {
    public static interface Delegate {
        public void onResponse(GeocodeResponse response);
        public void onException(IOException exception);
    }

    private Delegate delegate;
    private Thread thread;
    private Runnable runnable;
    private GeocoderRequestBuilder geocoderBuilder;
    private Geocoder geocoder;
    private GeocoderRequest request;
    private boolean isUiThread;
    private Handler handler;
    private String address;

    private GeocodeResponse response;

    /**
     * With isUiThread true this must run on a thread that has a Looper, because new Handler()
     * throws otherwise; that thread then receives every callback.
     */
    public GeocoderManager(boolean isUiThread){
        this.isUiThread = isUiThread;
        if (isUiThread){
            handler = new Handler();
        }

        if (geocoderBuilder == null) {
            geocoderBuilder = new GeocoderRequestBuilder();
        }
        if (geocoder == null){
            geocoder = new Geocoder();
        }
    }

    /**
     * Returns at once and the outcome arrives later through the delegate; nothing is reported if
     * no delegate is set by then.
     */
    public void geocode(final String address){
        this.address = address;
        // each call gets its own runnable, so a later call does not change the address, response or
        // exception of one still running
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    onResponse(geocodeCurrThread(address));
                } catch (IOException e) {
                    onException(e);
                }
            }
        };

        thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Blocks the calling thread. Because it is synchronized, concurrent geocode calls take turns,
     * so one call cannot change the shared builder's address between another call's setAddress and
     * getGeocoderRequest. Results are requested in English.
     */
    public synchronized GeocodeResponse geocodeCurrThread(String address) throws IOException{
        request = geocoderBuilder.setAddress(address).setLanguage("en").getGeocoderRequest();
        response = geocoder.geocode(request);
        return response;
    }

    private void onResponse(final GeocodeResponse response) {
        // Without a delegate the response is dropped silently.
        if(delegate != null){
            if (isUiThread){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onResponse(response);
                    }
                });
            }else{
                delegate.onResponse(response);
            }
        }
    }

    private void onException(final IOException exception) {
        if(delegate != null){
            if (isUiThread){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onException(exception);
                    }
                });
            }else{
                delegate.onException(exception);
            }
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
}
