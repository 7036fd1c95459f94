/*
 * Process-wide singleton that holds the logged-in user's token, profile, license plates, wallet
 * info and server time values. A session counts as valid when its token is non-empty.
 * willForceReLogin() uses the static validity check to log out and close the calling activity.
 * destroy() clears most fields and drops the singleton, so the next getInstance() call starts a
 * fresh Session.
 */
package com.garrovik.mobileapp.webservice;

import android.app.Activity;

import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.data.ActiveParkingController;
import com.garrovik.mobileapp.data.LicensePlateGson;
import com.garrovik.mobileapp.data.WalletInfoGson;

import java.util.List;

public class Session {

    /**
     * A true result means logout has been forced and the activity is finishing.
     */
    public static boolean willForceReLogin(Activity activity) {
        if (isInvalid()) {
            Garrovik.forceLogOut();
            activity.finish();
            return true;
        }
        return false;
    }

    /**
     * Created on first use and kept until destroy() is called.
     */
    public ActiveParkingController getActiveParkingController() {
        if (activeParkingController == null) {
            activeParkingController = new ActiveParkingController();
        }
        return activeParkingController;
    }

    public String token;
    public String firstname;
    public String lastname;
    public String phoneNumber;
    public String login;
    public String organization;
    public List<LicensePlateGson> licensePlates;
    public WalletInfoGson walletInfoGson;
    public boolean billingZipCodeIsRequired;
    public boolean walletsDisabled;
    public long serverTimestamp;
    public long serverTimeOffset;

    private static Session instance = null;

    private ActiveParkingController activeParkingController;

    private Session() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized Session getInstance() {
        if(instance == null) {
            instance = new Session();
        }
        return instance;
    }

    /**
     * Static, so checking validity does not create an instance the way getInstance().isValid()
     * would.
     */
    public static boolean isInvalid() {
        return instance == null || !instance.isValid();
    }

    public boolean isCreditCardFilled() {
        return walletInfoGson != null && walletInfoGson.cardNumber != null && !walletInfoGson.cardNumber.isEmpty();
    }

    public void destroy() {
        token = null;
        // Only the static reference is dropped here. Code still holding this object sees the
        // fields that the following lines clear.
        instance = null;
        firstname = null;
        lastname = null;
        phoneNumber = null;
        login = null;
        organization = null;
        if (licensePlates != null) {
            licensePlates.clear();
        }
        if (activeParkingController != null) {
            activeParkingController.destroy();
        }
        licensePlates = null;
        walletInfoGson = null;
    }

    public boolean isValid() {
        return token != null && !token.isEmpty();
    }
}
