/*
 * Robolectric tests drive the scan screen from three entry points (the parking screen's scan
 * button, the validate button and the merchant rows) and check what the main activity does with
 * each scanned result. Most tests log in and sync through AppHarness, then build the scan activity
 * from the intent the main activity launched. They feed its camera a synthetic NV21 frame that
 * carries a QR code and hand the scan's result intent back to the main activity with
 * receiveResult. Parkings are started through the harness's parking requests, and refreshParkings
 * waits until the active-parking map holds exactly those sessions. Camera permission goes through
 * PermissionsManager, whose result the tests forward to the scan themselves.
 */
package com.garrovik.mobileapp;

import static com.garrovik.mobileapp.AppHarness.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.garrovik.mobileapp.data.ActiveParkingGson;
import com.garrovik.mobileapp.data.Merchant;
import com.garrovik.mobileapp.data.ParkingSessionInfoGson;
import com.garrovik.mobileapp.data.ParkingSpace;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.data.QRCodeParser;
import com.garrovik.mobileapp.gui.MainActivity;
import com.garrovik.mobileapp.gui.ScanActivity;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.WheelView;
import com.garrovik.mobileapp.utils.data.DatabaseUtil;
import com.garrovik.mobileapp.webservice.CurrentParkingUpdater;
import com.garrovik.mobileapp.webservice.ParkingManager;
import com.garrovik.mobileapp.webservice.Session;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.synerex.libs.ctrl.utils.gui.CameraPreview;
import com.velrera.commons.gui.PermissionsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** Scanning: a zone code while parking, a coupon to validate a parking, a shop code. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void scannedZoneCodeFillsZoneAndSpace() throws Exception {
        MainActivity main = AppHarness.logIn();
        AppHarness.sync();
        View parking = openParking(main);
        parking.findViewById(R.id.scan_btn).performClick();

        // getNextStartedActivity pops the intent the scan button launched; the same intent is
        // passed back in receiveResult so the main activity can match the result to its request.
        Intent started = shadowOf(main).getNextStartedActivity();
        ScanActivity scan = openScan(started);
        scan(scan, "mPay:Z:2002;S:B12");
        // The two activities are built separately, so the scan's result intent is delivered to the
        // main activity by hand.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(scan).getResultIntent());

        // The zone shows as its number, a colon and its synced name; the space comes from the
        // ";S:" part of the code.
        assertEquals("2002:Mission Lot", text(parking, R.id.parking_place_txtv));
        assertEquals("B12", text(parking, R.id.space_edtx));
    }

    @Test
    public void zoneCodesAreParsed() {
        ParkingSpace space = QRCodeParser.parse("mPay:Z:2002;S:B12");
        assertEquals("2002", space.zoneNumber);
        assertEquals("B12", space.spaceNumber);
        // A code with no ";S:" part still yields a zone, with a null space number.
        space = QRCodeParser.parse("mPay:Z:1001");
        assertEquals("1001", space.zoneNumber);
        assertNull(space.spaceNumber);
        // Empty and null input both give null rather than an exception.
        assertNull(QRCodeParser.parse(""));
        assertNull(QRCodeParser.parse(null));
    }

    @Test
    public void codeOfNoKnownZoneIsReported() {
        MainActivity main = AppHarness.logIn();
        AppHarness.sync();
        openParking(main).findViewById(R.id.scan_btn).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        // The camera is skipped here: the result carries raw barcode text with no zone form, so no
        // zone is found and the toast names the whole code.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, barcode("http://example.com/x"));

        assertEquals("Can't find a parking zone for code http://example.com/x", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraIsAskedForThroughPermissionsManager() {
        // setup runs the scan through resume; by then it has already launched PermissionsManager,
        // which is read back as its next started activity.
        ActivityController<ScanActivity> controller = startScanLoggedIn();
        Intent ask = shadowOf(controller.get()).getNextStartedActivity();
        PermissionsManager manager = Robolectric.buildActivity(PermissionsManager.class, ask).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(manager).getLastRequestedPermission().requestedPermissions);

        // The grant is recorded on the application shadow before the callback runs with request
        // code 1, so a later permission check sees it.
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.CAMERA);
        manager.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(controller.get()).receiveResult(ask, shadowOf(manager).getResultCode(),
                shadowOf(manager).getResultIntent());
        // Idling lets the scan handle the forwarded result and create its camera preview.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(camera(controller.get()));
    }

    @Test
    public void interruptedCameraRequestStillAnswersTheScanner() {
        ActivityController<ScanActivity> controller = startScanLoggedIn();
        Intent ask = shadowOf(controller.get()).getNextStartedActivity();
        PermissionsManager manager = Robolectric.buildActivity(PermissionsManager.class, ask).setup().get();
        // An empty grant array is what Android delivers when the request is interrupted; the
        // manager must still finish and set a result, which the scan turns into the refusal
        // dialog.
        manager.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[0]);
        assertTrue(manager.isFinishing());
        shadowOf(controller.get()).receiveResult(ask, shadowOf(manager).getResultCode(),
                shadowOf(manager).getResultIntent());
        assertEquals("No permissions to scan barcode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void backingOutOfTheCameraRequestClosesOnlyTheScan() {
        ActivityController<ScanActivity> controller = startScanLoggedIn();
        Intent ask = shadowOf(controller.get()).getNextStartedActivity();
        // Earlier kills are cleared so wasKilled reflects only this cancelled result; the
        // cancellation must show the dialog and finish just the scan once its button is pressed.
        ShadowProcess.clearKilledProcesses();
        shadowOf(controller.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No permissions to scan barcode", shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void redeemedCouponShowsValidationReceipt() throws Exception {
        MainActivity main = AppHarness.logIn();
        AppHarness.sync();
        // Earlier sessions are stopped so the active set is exactly the sessions this test starts.
        AppHarness.stopAllParkings();
        // Zone id "3", no space, a permit type with permit_id 501; the returned value is the
        // session id.
        int permit = startParking("3", "", "permit", "permit_id", "501");
        int paid = startParking("1", "", "wallet", "duration_in_minutes", "30");
        refreshParkings(permit, paid);
        // A 12×9 bitmap is saved under zone 1001's image file name, so a logo width of 12 later
        // proves the scan screen loaded this file.
        Bitmap logo = Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888);
        String logoPath = new DatabaseUtil(AppHarness.app()).getImagesStorage() + "/"
                + DatabaseUtil.getFileNameById("ParkingZones", ParkingZone.getByNumber("1001", false).get(0).id);
        try (FileOutputStream out = new FileOutputStream(logoPath)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the permit parking cannot be validated, so the one paid parking goes straight to the scan
        main.findViewById(R.id.validate_btn).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The default of -1 makes a missing session extra fail the check.
        assertEquals(paid, started.getIntExtra(ScanActivity.SESSION_ID_EXTRA, -1));
        ScanActivity scan = openScan(started);
        assertEquals("Market Street", text(scan.getWindow().getDecorView(), R.id.parking_title_txt));
        ImageView logoImg = (ImageView) scan.findViewById(R.id.logo_company);
        assertEquals(12, ((BitmapDrawable) logoImg.getDrawable()).getBitmap().getWidth());

        scan(scan, "COFFEE100");
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        // accept checks the confirmation text and presses yes; the receipt appears later, so it is
        // waited for.
        accept("Do you want to use coupon COFFEE100?");

        View receipt = waitForPopup(R.id.discount_txtv);
        assertEquals("$1.00", text(receipt, R.id.discount_txtv));
        assertEquals("1001", text(receipt, R.id.parking_zone_txtv));
    }

    @Test
    public void merchantValidateWithSeveralParkingsAsksWhichOne() {
        MainActivity main = AppHarness.logIn();
        AppHarness.sync();
        AppHarness.stopAllParkings();
        int permit = startParking("3", "", "permit", "permit_id", "501");
        int street = startParking("1", "", "wallet", "duration_in_minutes", "30");
        int lot = startParking("2", "B7", "wallet", "cycles", "1");
        refreshParkings(permit, street, lot);

        merchantRow(main, "Corner Coffee").findViewById(R.id.cell_validate_btn).performClick();
        // With two paid parkings, the merchant's validate button opens a wheel dialog instead of
        // the scan.
        AlertDialog wheelDialog = ShadowAlertDialog.getLatestAlertDialog();
        WheelView wheel = (WheelView) wheelDialog.findViewById(R.id.active_parking_wheel);
        // only the two paid parkings are offered: there is no third item to turn to
        wheel.setCurrentItem(2);
        assertEquals(0, wheel.getCurrentItemIndex());
        // The order of the two items is not fixed, so the item showing zone 2002 is picked by its
        // text, moving to index 1 when index 0 is the other one.
        if (!wheel.getCurrentItem().toString().contains("2002")) {
            wheel.setCurrentItem(1);
        }
        wheelDialog.findViewById(R.id.done_btn).performClick();

        // This form also exposes the request code the scan was started with.
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.REQUEST_CODE, next.requestCode);
        assertEquals(ScanActivity.VALIDATE_MODE, next.intent.getIntExtra(ScanActivity.MODE_EXTRA, -1));
        assertEquals(lot, next.intent.getIntExtra(ScanActivity.SESSION_ID_EXTRA, -1));
    }

    @Test
    public void couponRefusedByServerShowsItsError() {
        MainActivity main = AppHarness.logIn();
        AppHarness.sync();
        AppHarness.stopAllParkings();
        int paid = startParking("1", "", "wallet", "duration_in_minutes", "30");
        refreshParkings(paid);

        main.findViewById(R.id.validate_btn).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        Intent result = barcode("BOOKS500");
        // The result is built by hand, with the mode and session extras set as a scan in validate
        // mode returns them.
        result.putExtra(ScanActivity.MODE_EXTRA, ScanActivity.VALIDATE_MODE);
        result.putExtra(ScanActivity.SESSION_ID_EXTRA, paid);
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        accept("Do you want to use coupon BOOKS500?");

        // The refusal arrives later, so the test waits for the toast with the server's message.
        AppHarness.waitFor(() -> "This coupon is not valid in zone 1001".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shopCodeScannedFromMerchantRowShowsShopReceipt() throws Exception {
        MainActivity main = AppHarness.logIn();
        AppHarness.sync();

        merchantRow(main, "City Deli").findViewById(R.id.cell_shop_btn).performClick();
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.REQUEST_CODE, next.requestCode);
        // The shop button starts the same scan activity in shop mode, with the same request code.
        assertEquals(ScanActivity.SHOP_MODE, next.intent.getIntExtra(ScanActivity.MODE_EXTRA, -1));
        ScanActivity scan = openScan(next.intent);
        scan(scan, "SHOP-DELI-1299");
        shadowOf(main).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        accept("Do you want to use code SHOP-DELI-1299?");

        View receipt = waitForPopup(R.id.vendor_txtv);
        assertEquals("City Deli", text(receipt, R.id.vendor_txtv));
        assertEquals("$12.99", text(receipt, R.id.amount_txtv));
    }

    // helpers

    private static View openParking(MainActivity main) {
        main.findViewById(R.id.park_btn).performClick();
        // Idling commits the fragment transaction before the main_layout fragment's view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_layout).getView();
    }

    /** The scan screen, opened directly after logging in; it asks for the camera at once. */
    private static ActivityController<ScanActivity> startScanLoggedIn() {
        AppHarness.logIn();
        return Robolectric.buildActivity(ScanActivity.class,
                new Intent(AppHarness.app(), ScanActivity.class)).setup();
    }

    private static ScanActivity openScan(Intent started) {
        // Fails early if the launched intent names another activity.
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        // With the camera already granted, the scan does not stop to ask for it through
        // PermissionsManager.
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScanActivity.class, started).setup().get();
    }

    private static Camera camera(ScanActivity scan) {
        Fragment fragment = scan.getSupportFragmentManager().findFragmentById(R.id.scan_fragment);
        // The preview is the first child of the scan fragment's view; getmCamera is read as it
        // stands.
        return ((CameraPreview) ((ViewGroup) fragment.getView()).getChildAt(0)).getmCamera();
    }

    /** Shows the camera an NV21 frame holding the text as a QR code; the scan then finishes. */
    private static void scan(ScanActivity scan, String text) throws Exception {
        Camera camera = camera(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The text is encoded as a 300×300 matrix of black or white cells.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // Offsets centre the code in the preview, e.g. a 640×480 preview gives left 170 and top
        // 90.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter size each,
        // so width × height × 3 / 2 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Chroma 128 is neutral, so the frame is plain grey-scale.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int cx = x - left;
                int cy = y - top;
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight()
                        && code.get(cx, cy);
                // Luma 0 for black cells and 255 everywhere else, including the margin around the
                // code.
                frame[y * size.width + x] = black ? 0 : (byte) 255;
            }
        }
        // The frame is handed to the preview callback as if the camera had produced it; idling
        // runs the decode, after which the scan must be finishing.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.isFinishing());
    }

    private static Intent barcode(String code) {
        // Mimics a scan result that carries only the barcode text, without mode or session extras.
        return new Intent().putExtra(ScanActivity.BARCODE_EXTRA, code);
    }

    private static void accept(String question) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View waitForPopup(int id) {
        AppHarness.waitFor(() -> {
            PopupWindow popup = shadowOf(AppHarness.app()).getLatestPopupWindow();
            // The popup must be showing and contain the given view, so an older popup without that
            // id does not match.
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(id) != null;
        });
        return shadowOf(AppHarness.app()).getLatestPopupWindow().getContentView();
    }

    /** The row of the named merchant in the merchants page next to the map. */
    private static View merchantRow(MainActivity main, String name) {
        ListView list = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by simple class name; if several match, the last one with a
            // view wins.
            if (fragment.getClass().getSimpleName().equals("MerchantsFragment") && fragment.getView() != null) {
                list = (ListView) fragment.getView().findViewById(R.id.parking_listv);
            }
        }
        final ListView merchants = list;
        // Rows appear only once the adapter has been filled.
        AppHarness.waitFor(() -> merchants.getAdapter().getCount() > 0);
        // Views are not laid out on their own here, so the list is measured and laid out at
        // 480×2000 to create its row views.
        merchants.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        merchants.layout(0, 0, 480, 2000);
        for (int i = 0; i < merchants.getAdapter().getCount(); i++) {
            if (name.equals(((Merchant) merchants.getAdapter().getItem(i)).name)) {
                // A child's index is its adapter position minus the first visible position.
                return merchants.getChildAt(i - merchants.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no merchant " + name);
    }

    /** One parking request through the app's ParkingManager; the session it names. */
    private static int request(String action, String... params) {
        // Builds ["action", action, params...], e.g. request("startparking", "a", "1") gives
        // ["action", "startparking", "a", "1"].
        String[] pairs = new String[params.length + 2];
        pairs[0] = "action";
        pairs[1] = action;
        System.arraycopy(params, 0, pairs, 2, params.length);
        ParkingSessionInfoGson reply = AppHarness.parkingRequest(pairs);
        // The action text becomes the failure message when no reply comes back.
        assertNotNull(action, reply);
        return reply.parkingSession;
    }

    private static int startParking(String zoneId, String space, String type, String... more) {
        // Every parking uses the same plate and state and sends continue "1".
        String[] params = {"parking_zone", zoneId, "space_number", space, "license_plate", "7ABC123",
                "license_state", "CA", "type", type, "continue", "1"};
        // Extra pairs are appended after the fixed ones, e.g. "duration_in_minutes", "30".
        String[] all = Arrays.copyOf(params, params.length + more.length);
        System.arraycopy(more, 0, all, params.length, more.length);
        return request("startparking", all);
    }

    /** Lets the app's poller fill the active parkings and waits until they are the given ones. */
    private static void refreshParkings(Integer... sessions) {
        // run is called directly, so one update pass happens on the test thread before the wait.
        new CurrentParkingUpdater(AppHarness.app()).run();
        AppHarness.waitFor(() -> {
            Map<Integer, ActiveParkingGson> active = Session.getInstance().getActiveParkingController().getActiveParkings();
            // The key set must equal the given sessions exactly; extra or missing sessions keep
            // the wait going.
            return active != null && active.keySet().equals(new HashSet<>(Arrays.asList(sessions)));
        });
    }
}
