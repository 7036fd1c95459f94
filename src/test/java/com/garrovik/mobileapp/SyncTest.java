package com.garrovik.mobileapp;

import static org.junit.Assert.assertEquals;

import com.garrovik.mobileapp.data.Merchant;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.data.Validate;
import com.garrovik.mobileapp.utils.DateFormatter;
import com.garrovik.mobileapp.webservice.ValidationsUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 32: after a login the scheduler's updaters fill the local tables from the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Stops the pollers started by login so they don't reach into later tests.
     */
    @After
    public void stopPollers() {
        ((Garrovik) AppHarness.app()).onDestroy();
    }

    @Test
    public void schedulerFillsZonesMerchantsAndValidationsAfterLogin() {
        AppHarness.logIn();
        // The scheduler staggers the updaters: rates and merchants first, zones and validations after.
        AppHarness.waitFor(() -> ParkingZone.getById(3) != null && !ParkingZone.getById(3).rates().isEmpty()
                && Validate.getAllItems().size() == 3);

        ParkingZone street = ParkingZone.getByNumber("1001", true).get(0);
        assertEquals("Market Street", street.name);
        assertEquals(ParkingZone.EPaymentSource.ALL, street.getPaymentSource());
        assertEquals(1, street.rates().get(0).rate.id);
        assertEquals(ParkingZone.EPaymentSource.WALLET, ParkingZone.getById(2).getPaymentSource());

        // Coordinates come from the geocoder, answered by the stub server from the merchant's address.
        Merchant books = Merchant.getById(2);
        // The coordinates are compared to within 1e-6 degrees.
        assertEquals(37.7869, books.latitude, 1e-6);
        assertEquals(-122.4005, books.longitude, 1e-6);

        // Validations are joined to their merchants, which take their type from the valid zones.
        assertEquals(2, Validate.getById(2).merchant.id);
        assertEquals(Merchant.EMerchantType.VALID.getCode(), Merchant.getById(1).merchantType);
        assertEquals(Merchant.EMerchantType.SHOP.getCode(), Merchant.getById(3).merchantType);
    }

    @Test
    public void validationHoursAreReadOnTheTwentyFourHourClock() throws Exception {
        Merchant merchant = new Merchant();
        merchant.id = 9;
        // The merchant is saved first so the validation has one to join to.
        merchant.save();
        // A validations reply, handled as the scheduler's ValidationsUpdater handles it.
        new ValidationsUpdater(AppHarness.app()) {{
            // The times come as four digits without a colon. "1745" must read as 17:45, not a
            // 12-hour time.
            parseJson("{\"result\":\"1\",\"validations\":[{\"validation_id\":9,\"merchant_id\":9,"
                    + "\"from\":\"1230\",\"to\":\"1745\",\"valid_zones\":[]}]}");
        }};
        Validate lunch = Validate.getById(9);
        assertEquals("12:30", DateFormatter.getTime(lunch.from, "HH:mm"));
        assertEquals("17:45", DateFormatter.getTime(lunch.to, "HH:mm"));
    }
}
