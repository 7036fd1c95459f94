/*
 * Checks the parking-expiry alarm under Robolectric. For a stored active parking row, startParking
 * sets a warning alarm at the end minus the default 15-minute lead, then one at the end. Each
 * alarm posts a notification under the same id. A boot broadcast re-arms the alarm from rows
 * brought in through the current-parking reply.
 */
package com.garrovik.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garrovik.mobileapp.data.ActiveParking;
import com.garrovik.mobileapp.data.ActiveParkingController;
import com.garrovik.mobileapp.data.ActiveParkingGson;
import com.garrovik.mobileapp.utils.AlarmNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Locale;

/** Job 16: the expiry alarm, its two notifications and its re-arming after boot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {

    private static final long MINUTE = 60 * 1000;

    @Test
    public void alarmWarnsBeforeTheEndThenTellsItExpired() throws InterruptedException {
        // Ends just over the default 15-minute lead time from now, so the warning is due at once.
        long end = System.currentTimeMillis() + 15 * MINUTE + 1000;
        // The row is saved first, since startParking is given nothing and the alarm times below
        // come from this row's end.
        ActiveParking row = new ActiveParking();
        row.parkingSession = 7001;
        row.licensePlate = "7ABC123";
        row.licenseState = "CA";
        row.endedAt = end;
        row.save();
        ((Garrovik) AppHarness.app()).getAlarmNotification().startParking();

        ScheduledAlarm warning = alarms().peekNextScheduledAlarm();
        // The first alarm is the warning: end minus the 15-minute lead, about one second from now.
        assertEquals(end - 15 * MINUTE, warning.getTriggerAtMs());
        // Sleeps until just past the warning time, never for a negative amount, so the alarm is
        // not fired earlier than the system would fire it.
        Thread.sleep(Math.max(0, warning.getTriggerAtMs() - System.currentTimeMillis() + 10));
        assertEquals("Parking for CA 7ABC123 will expire in 15 min", fire(warning));
        // Once the warning has fired, the next alarm is set for the end itself.
        ScheduledAlarm last = alarms().peekNextScheduledAlarm();
        assertEquals(end, last.getTriggerAtMs());
        assertEquals("Parking for CA 7ABC123 has expired", fire(last));
    }

    @Test
    public void bootReArmsTheAlarmForSessionsThePollerBroughtIn() {
        // This is in seconds, as the reply carries ended_at_utc; an hour ahead gives an alarm at
        // end*1000 minus 900000 ms.
        long end = System.currentTimeMillis() / 1000 + 3600;
        // The current_parking reply's list, handled as CurrentParkingUpdater handles it.
        ActiveParkingController controller = new ActiveParkingController();
        controller.refreshActiveParkings(ActiveParkingGson.getCurrentParkingHash(ActiveParkingGson.getCurrentParkingFromJson(
                String.format(Locale.US, "[{\"parking_session\":7002,\"zone_number\":\"1001\",\"license_plate\":\"7ABC123\","
                        + "\"license_state\":\"CA\",\"type\":\"PrePayUsage\",\"ended_at_utc\":%d}]", end))));
        // Saves the refreshed rows for the harness user, so the lookup below finds session 7002.
        controller.refreshDataBase(AppHarness.EMAIL);
        assertNotNull(ActiveParking.getByParkingSession(7002));

        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The alarm may be set after the broadcast returns, so the test waits for it to appear.
        AppHarness.waitFor(() -> alarms().peekNextScheduledAlarm() != null);
        assertEquals(end * 1000 - 15 * MINUTE, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    /** Fires the alarm as the system would and returns the text of the notification it posted. */
    private static String fire(ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        AppHarness.waitFor(() -> true);
        NotificationManager notifications =
                (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notifications use the one id, so reading by id gives the one the latest alarm
        // posted.
        Notification posted = shadowOf(notifications).getNotification(AlarmNotification.NOTIF_ID);
        return String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE));
    }
}
