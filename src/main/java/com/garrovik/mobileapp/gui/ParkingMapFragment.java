/*
 * Shows parking zones and merchants as markers on a Google map and, above it, up to three
 * countdown slots for the user's active parking sessions. onCreate picks up the activity, session,
 * location handler and preferences; onCreateView then attaches the map layout, builds the slots,
 * registers with the shared observer and fills the slots once. Observer keys later rebuild the
 * markers or advance the countdowns, and each tick matches sessions to slots and frees slots whose
 * session the controller no longer finds. Moving the camera needs both the map and a location; a
 * flag and a one-shot location callback cover whichever of the two arrives last.
 */
package com.garrovik.mobileapp.gui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.Model;
import com.synerex.libs.ctrl.utils.gui.VerticalTextView;
import com.synerex.libs.sys.utils.DatePeriodUtil;
import com.synerex.libs.sys.utils.LocationHandler;
import com.synerex.libs.sys.utils.ObserverHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ActiveParkingController;
import com.garrovik.mobileapp.data.ActiveParkingGson;
import com.garrovik.mobileapp.data.Merchant;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.webservice.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as an observer on ObserverHandler and as the map-ready callback of the child
 * SupportMapFragment; both callbacks work on the marker and slot state held in the fields below.
 */
public class ParkingMapFragment extends Fragment implements ObserverHandler.Observer, OnMapReadyCallback {

    private static final int DEFAULT_ZOOM = 14;
    /**
     * Static, so the inflated map layout outlives one fragment instance: a new instance reuses it
     * and only detaches it from its old parent, until onDestroy clears it so the next instance
     * inflates a fresh one.
     */
    private static LinearLayout mapLayout;
    private Garrovik application = null;
    private MainActivity activity = null;
    private Session session;
    private LayoutInflater inflater;
    private RelativeLayout fragmentView;
    private RelativeLayout mainContainerLayout;
    private SupportMapFragment mapFragment;
    private FragmentManager fragmentManager;
    private GoogleMap googleMap;
    /**
     * Maps each marker placed by refreshData to the zone or merchant it was built from, so the
     * info-window click can find the ParkingZone behind a marker; cleared and refilled on each
     * refresh.
     */
    private HashMap<Marker, Model> markers;
    /**
     * Set when a camera move is asked for before the map or the location handler exists;
     * onMapReady checks it and repeats the move.
     */
    private boolean flagSetMyLocation = false;
    /**
     * Read from preferences in refreshData; when false and sessions are active, only zones with an
     * active session are drawn.
     */
    private boolean showOthersLocation;
    /**
     * Read from preferences in refreshData and passed to ParkingZone.getMapIcon to choose each
     * zone's icon.
     */
    private boolean show24Location;
    private DatePeriodUtil datePeriodUtil;
    private LinearLayout timeLyt;
    private LinearLayout timeLyt1;
    private TextView days1Txtv;
    private TextView hours1Txtv;
    private TextView minutes1Txtv;
    private LinearLayout timeLyt2;
    private TextView days2Txtv;
    private TextView hours2Txtv;
    private TextView minutes2Txtv;
    private LinearLayout timeLyt3;
    private TextView days3Txtv;
    private TextView hours3Txtv;
    private TextView minutes3Txtv;
    private ActiveParkingController activeParkingController;
    /**
     * Active sessions keyed by session id, read again from the controller on each refresh and
     * tick.
     */
    private HashMap<Integer, ActiveParkingGson> activeParkings;
    private LocationHandler locationHandler;
    private ObserverHandler sQLiteObserver;
    private LocationHandler.LocationChangedDelegate locationChangedDelegate;
    private GoogleMap.OnInfoWindowClickListener infoMarkerClickListener;

    private ImageView plus1Imgv;
    private ImageView plus2Imgv;
    private ImageView plus3Imgv;
    private LinearLayout timer1Lyt;
    private LinearLayout timer2Lyt;
    private LinearLayout timer3Lyt;
    private TextView permit1Txtv;
    private TextView permit2Txtv;
    private TextView permit3Txtv;
    /**
     * Slots currently showing a session, keyed by session id; each slot's time layout carries the
     * same id as its tag.
     */
    private Map<Integer, TimerView> timerViewHash = null;
    /**
     * Slots not bound to any session, kept in the order they were added, so a new session takes
     * the lowest-numbered free slot.
     */
    private List<TimerView> freeTimerView = null;

    private View.OnClickListener timeLytOnClickListener;
    private Preferences preferences;

    public ParkingMapFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Runs after onCreate, so activity, session and preferences are already set. The inflater
        // is kept in a field because initGoogleMap uses it to inflate the map layout.
        this.inflater = inflater;
        fragmentView = (RelativeLayout) inflater.inflate(R.layout.fragment_layout, container, false);
        mainContainerLayout = fragmentView.findViewById(R.id.main_container_layout);

        VerticalTextView sketchLeftTxtv = fragmentView.findViewById(R.id.sketch_left_txt);
        VerticalTextView sketchRightTxtv = fragmentView.findViewById(R.id.sketch_right_txt);

        sketchLeftTxtv.setText(getString(R.string.parking_listings));
        sketchRightTxtv.setText(getString(R.string.validating_merchants));

        // initGoogleMap needs mainContainerLayout from the lines above, since it adds the map
        // layout into it.
        initGoogleMap();
        datePeriodUtil = new DatePeriodUtil();

        // Builds the three slots and their click listener; this has to come before
        // updateTimeParking, which returns at once while timerViewHash is null.
        initControls();

        initObserver();
        initParkingTimer();
        updateTimeParking();
        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means the host must be MainActivity; the application, and through it the shared
        // location handler and parking timer, come from that activity.
        activity = (MainActivity) getActivity();
        application = (Garrovik) activity.getApplication();
        if (locationHandler == null) {
            locationHandler = application.getLocationHandler();
        }
        session = Session.getInstance();
        // Without a valid session activeParkingController stays null, which keeps slot binding off
        // and removes the zone filter in refreshData.
        if (session.isValid()) {
            activeParkingController = session.getActiveParkingController();
        }
        preferences = new Preferences(activity);
    }

    /**
     * Registers a one-shot listener: the first non-null location unregisters it from the handler,
     * clears the field so a later call can register again, and moves the camera. Null locations
     * are ignored and the listener stays in place. Nothing happens while a listener is already
     * pending.
     */
    private void initLocationChangedDelegate() {
        if (locationChangedDelegate == null) {
            locationChangedDelegate = new LocationHandler.LocationChangedDelegate() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        if (locationHandler != null) {
                            locationHandler.setLocationChangedDelegate(null);
                        }
                        locationChangedDelegate = null;
                        setGmapByLocation(location);
                        Log.i("com.garrovik.mobileapp", " Location " + location.getLatitude() + "   " + location.getLongitude());
                    }
                }
            };
            if (locationHandler != null) {
                locationHandler.setLocationChangedDelegate(locationChangedDelegate);
            }
        }
    }

    /**
     * Starts the application-wide ParkingTimer only with a valid session and at least one active
     * parking, and only if it is not already running; the countdowns themselves are refreshed when
     * update() receives the tick key.
     */
    private void initParkingTimer() {
        if (application != null && session.isValid()
                && activeParkingController != null) {
            activeParkings = activeParkingController.getActiveParkings();
            if (activeParkings != null && !activeParkings.isEmpty()) {
                ParkingTimer parkingTimer = application.getParkingTimer();
                if (parkingTimer != null && !parkingTimer.isStart()) {
                    parkingTimer.start();
                }
            }
        }
    }

    /**
     * Stops the ParkingTimer held by the application, so it halts for every holder of that
     * instance, not just for this fragment.
     */
    private void stopTimer() {
        if (application != null) {
            ParkingTimer parkingTimer = application.getParkingTimer();
            if (parkingTimer != null) {
                parkingTimer.stop();
            }
        }
    }

    /**
     * Releases the slot bound to session idSes: resets its countdown to 00 and the icon to a green
     * plus, shows the countdown group in place of the permit label, hides the slot, returns it to
     * the free list, then removes the session from the controller and broadcasts the change. An id
     * with no slot changes nothing except the timer check below. Synchronized with
     * updateTimeParking, which calls it while releasing finished sessions.
     */
    public synchronized void stopParking(int idSes) {
        if (timerViewHash == null) {
            stopTimer();
            return;
        }
        // Checked before the removal, so a size of one means the slot being released is the last
        // one in use and the shared timer can stop.
        if (timerViewHash.size() <= 1) {
            stopTimer();
        }
        TimerView timerView = timerViewHash.get(idSes);
        if (timerView != null) {
            if (timerView.timeLyt != null) {
                timerView.timeLyt.setVisibility(View.GONE);
            }
            if (timerView.timerLyt != null) {
                timerView.timerLyt.setVisibility(View.VISIBLE);
            }
            if (timerView.daysTxtv != null) {
                timerView.daysTxtv.setText("00");
            }
            if (timerView.hoursTxtv != null) {
                timerView.hoursTxtv.setText("00");
            }
            if (timerView.minutesTxtv != null) {
                timerView.minutesTxtv.setText("00");
            }
            if (timerView.timePlusImgv != null) {
                timerView.timePlusImgv.setImageResource(R.drawable.plus_green);
                timerView.timePlusImgv.setVisibility(View.VISIBLE);
            }
            if (timerView.permitTxtv != null) {
                timerView.permitTxtv.setVisibility(View.GONE);
            }
            // Back on the free list, the slot can be taken by the next new session; its tag keeps
            // the old id until updateTimeParking resets free slots to -1.
            timerViewHash.remove(idSes);
            if (freeTimerView != null) {
                freeTimerView.add(timerView);
            }
            if (activeParkingController != null) {
                activeParkings = activeParkingController.getActiveParkings();
            }
            activeParkingController.removeParking(idSes);
            ActiveParkingController.updateSignalBroadcast(activity);
        }
    }

    /**
     * Looks up the three slot views in the fragment layout and wraps each set into a TimerView.
     * Existing collections are cleared rather than replaced, so a rebuilt view starts with all
     * three slots free and no old bindings.
     */
    private void initControls() {
        timeLyt = fragmentView.findViewById(R.id.time_lyt);

        timeLyt1 = fragmentView.findViewById(R.id.time_lyt_1);
        plus1Imgv = fragmentView.findViewById(R.id.plus1_imgv);
        days1Txtv = fragmentView.findViewById(R.id.days_txtv_1);
        hours1Txtv = fragmentView.findViewById(R.id.hours_txtv_1);
        minutes1Txtv = fragmentView.findViewById(R.id.minutes_txtv_1);

        timeLyt2 = fragmentView.findViewById(R.id.time_lyt_2);
        plus2Imgv = fragmentView.findViewById(R.id.plus2_imgv);
        days2Txtv = fragmentView.findViewById(R.id.days_txtv_2);
        hours2Txtv = fragmentView.findViewById(R.id.hours_txtv_2);
        minutes2Txtv = fragmentView.findViewById(R.id.minutes_txtv_2);

        timeLyt3 = fragmentView.findViewById(R.id.time_lyt_3);
        plus3Imgv = fragmentView.findViewById(R.id.plus3_imgv);
        days3Txtv = fragmentView.findViewById(R.id.days_txtv_3);
        hours3Txtv = fragmentView.findViewById(R.id.hours_txtv_3);
        minutes3Txtv = fragmentView.findViewById(R.id.minutes_txtv_3);

        timer1Lyt = fragmentView.findViewById(R.id.timer1_lyt);
        timer2Lyt = fragmentView.findViewById(R.id.timer2_lyt);
        timer3Lyt = fragmentView.findViewById(R.id.timer3_lyt);
        permit1Txtv = fragmentView.findViewById(R.id.permit1_txtv);
        permit2Txtv = fragmentView.findViewById(R.id.permit2_txtv);
        permit3Txtv = fragmentView.findViewById(R.id.permit3_txtv);

        TimerView timerView;
        if (timerViewHash == null) {
            // Synchronized wrappers make each single get, put or remove atomic.
            timerViewHash = Collections.synchronizedMap(new HashMap<Integer, TimerView>());
        } else {
            timerViewHash.clear();
        }
        if (freeTimerView == null) {
            freeTimerView = Collections.synchronizedList(new ArrayList<TimerView>());
        } else {
            freeTimerView.clear();
        }

        // The add order below fixes which slot a new session takes: slot 1 first, then 2, then 3.
        timerView = new TimerView();
        timerView.timeLyt = timeLyt1;
        timerView.timerLyt = timer1Lyt;
        timerView.timePlusImgv = plus1Imgv;
        timerView.daysTxtv = days1Txtv;
        timerView.hoursTxtv = hours1Txtv;
        timerView.minutesTxtv = minutes1Txtv;
        timerView.permitTxtv = permit1Txtv;
        freeTimerView.add(timerView); // order 1

        timerView = new TimerView();
        timerView.timeLyt = timeLyt2;
        timerView.timerLyt = timer2Lyt;
        timerView.timePlusImgv = plus2Imgv;
        timerView.daysTxtv = days2Txtv;
        timerView.hoursTxtv = hours2Txtv;
        timerView.minutesTxtv = minutes2Txtv;
        timerView.permitTxtv = permit2Txtv;
        freeTimerView.add(timerView); // order 2

        timerView = new TimerView();
        timerView.timeLyt = timeLyt3;
        timerView.timerLyt = timer3Lyt;
        timerView.timePlusImgv = plus3Imgv;
        timerView.daysTxtv = days3Txtv;
        timerView.hoursTxtv = hours3Txtv;
        timerView.minutesTxtv = minutes3Txtv;
        timerView.permitTxtv = permit3Txtv;
        freeTimerView.add(timerView); // order 3

        // Created once and shared by all three slots; it tells them apart by the session id stored
        // as each slot's tag.
        if (timeLytOnClickListener == null) {
            timeLytOnClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (session.isValid() && activity != null && activeParkingController != null) {
                        // The tag is the session id written by updateTimeParking, or -1 for a free
                        // slot, which the check below ignores; a tag of 57, for example, opens the
                        // current-parking popup for session 57.
                        int idSes = (Integer) v.getTag();
                        if (idSes > 0) {
                            CurrentParkingPopup currentParkingPopup = new CurrentParkingPopup(activity);
                            currentParkingPopup.show(v, idSes, ParkingMapFragment.this);
                        }
                    }
                }
            };
        }
        timeLyt1.setOnClickListener(timeLytOnClickListener);
        timeLyt2.setOnClickListener(timeLytOnClickListener);
        timeLyt3.setOnClickListener(timeLytOnClickListener);
    }

    /**
     * A session whose type equals ContractPassUsage, ignoring case, shows the permit label in
     * place of the countdown and the add-time icon; any other type, null included, shows the
     * countdown and icon and hides the label. It is called only when a session is first bound to a
     * slot.
     */
    private void setPermit(ActiveParkingGson parking, TimerView timerView) {
        if (timerView != null && parking != null) {
            boolean blnPermit = (parking.type != null && parking.type.compareToIgnoreCase("ContractPassUsage") == 0);
            if (blnPermit) {
                if (timerView.timerLyt != null) {
                    timerView.timerLyt.setVisibility(View.GONE);
                }
                if (timerView.timePlusImgv != null) {
                    timerView.timePlusImgv.setVisibility(View.GONE);
                }
                if (timerView.permitTxtv != null) {
                    timerView.permitTxtv.setVisibility(View.VISIBLE);
                }
            } else {
                if (timerView.timerLyt != null) {
                    timerView.timerLyt.setVisibility(View.VISIBLE);
                }
                if (timerView.timePlusImgv != null) {
                    timerView.timePlusImgv.setVisibility(View.VISIBLE);
                }
                if (timerView.permitTxtv != null) {
                    timerView.permitTxtv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Writes the period that DatePeriodUtil derives from the session's end time into the slot as
     * two-digit fields, then colours the slot. A null slot, as for a session that found no free
     * slot, is skipped.
     */
    private void updateTimerView(ActiveParkingGson parking, TimerView timerView) {
        if (timerView != null && parking != null) {
            DatePeriodUtil.Period stopPeriod = datePeriodUtil.getPeriod(parking.endedAtUtc);
            // %02d pads to at least two digits: 5 minutes shows as 05, while 120 days shows all
            // three digits.
            String minutes = String.format("%02d", stopPeriod.minutes);
            String hours = String.format("%02d", stopPeriod.hours);
            String days = String.format("%02d", stopPeriod.days);

            timerView.minutesTxtv.setText(minutes);
            timerView.hoursTxtv.setText(hours);
            timerView.daysTxtv.setText(days);

            int id = R.drawable.time_view_1_bg;
            int idPlus = R.drawable.plus_green;
            // The three-way colouring applies only when this preference is positive and maps to a
            // positive interval; otherwise the slot stays green. With a 10-minute interval and an
            // end 5 minutes ahead, now lies inside the warning window, so the slot turns yellow;
            // once the end has passed it turns orange.
            int priorExpirationTime = preferences.getInt("prior_expiration_pref");
            if (priorExpirationTime > 0) {
                // The interval is subtracted from endedAtUtc and compared with
                // System.currentTimeMillis(), so it is used as milliseconds.
                long expInterval = Preferences.getExpirationTime(priorExpirationTime);
                if (expInterval > 0) {
                    long timeNow = System.currentTimeMillis();
                    if (timeNow > parking.endedAtUtc) {
                        id = R.drawable.time_view_3_bg;
                        idPlus = R.drawable.plus_orange;
                    } else if (timeNow > (parking.endedAtUtc - expInterval)) {
                        id = R.drawable.time_view_2_bg;
                        idPlus = R.drawable.plus_yellow;
                    } else {
                        id = R.drawable.time_view_1_bg;
                        idPlus = R.drawable.plus_green;
                    }
                }
            }
            if (timerView.timeLyt != null) {
                timerView.timeLyt.setBackgroundResource(id);
            }
            if (timerView.timePlusImgv != null) {
                timerView.timePlusImgv.setImageResource(idPlus);
            }
        }
    }

    /**
     * Called on every timer tick
     */
    public synchronized void updateTimeParking() {
        // Does nothing until initControls has built the slots, and nothing without a valid
        // session. Each call binds every active session to its own slot or a free one, refreshes
        // the countdowns, releases slots whose session the controller no longer finds, hides free
        // slots, and shows or hides the whole timer strip.
        if (timerViewHash == null) {
            return;
        }
        if (session.isValid()) {
            if (activeParkingController != null) {
                activeParkings = activeParkingController.getActiveParkings();
            }
            if (activeParkings != null && !activeParkings.isEmpty()) {
                TimerView timerView = null;
                int idSes;
                // With more active sessions than the three slots, the extra sessions stay unbound;
                // one of them gets a slot on a later tick once a slot is released.
                for (HashMap.Entry<Integer, ActiveParkingGson> entry : activeParkings.entrySet()) {
                    idSes = entry.getKey();
                    // A session that finds no free slot gets none, rather than the previous one's.
                    timerView = null;
                    if (timerViewHash.containsKey(idSes)) {
                        timerView = timerViewHash.get(idSes);
                        if (timerView != null && timerView.timeLyt != null) {
                            timerView.timeLyt.setVisibility(View.VISIBLE);
                        }
                    } else if (freeTimerView != null && !freeTimerView.isEmpty()) { // new session
                        for (TimerView tmpTimerView : freeTimerView) { // get the first timerView free
                            timerView = tmpTimerView;
                            // A newly bound slot is shown and tagged with the session id for the
                            // click listener and the release loop below, and gets its permit or
                            // countdown layout this one time.
                            timerView.timeLyt.setVisibility(View.VISIBLE);
                            timerView.timeLyt.setTag(idSes);
                            timerViewHash.put(idSes, timerView);
                            setPermit(entry.getValue(), timerView);
                            break;
                        }
                    }
                    // Drops the slot just taken from the free list; for a session that was already
                    // bound, or a null slot, the remove finds nothing and the list is unchanged.
                    if (freeTimerView != null) {
                        freeTimerView.remove(timerView); // remove from list
                    }
                    updateTimerView(entry.getValue(), timerView);
                }
                // loop for parking finished
                List<Integer> idSesList = new ArrayList<Integer>();
                // Ids are collected first and released afterwards because stopParking removes
                // entries from timerViewHash, and removing them inside this loop would change the
                // map while it is being iterated.
                for (Map.Entry<Integer, TimerView> hashEntry : timerViewHash.entrySet()) {
                    if (hashEntry != null) {
                        timerView = hashEntry.getValue();
                        if (timerView != null && timerView.timeLyt != null) {
                            idSes = (Integer) timerView.timeLyt.getTag();
                            // Only positive tags are session ids; free slots carry -1.
                            if (idSes > 0) {
                                if (activeParkingController.findActiveParkingBySession(idSes) == null) {
                                    idSesList.add(idSes);
                                }
                            }
                        }
                    }
                }
                if (idSesList.size() > 0) {
                    for (Integer id : idSesList) {
                        stopParking(id);
                    }
                }
                // hide free timer views
                if (freeTimerView != null && !freeTimerView.isEmpty()) {
                    for (TimerView tmpTimerView : freeTimerView) {
                        tmpTimerView.timeLyt.setVisibility(View.GONE);
                        // -1 marks the slot as unbound, so clicks on it are ignored and the
                        // release loop skips it.
                        tmpTimerView.timeLyt.setTag(new Integer(-1));
                    }
                }
                timeLyt.setVisibility(View.VISIBLE);
            } else {
                // No active sessions: hide the strip, stop the shared timer and release every
                // bound slot, copying the keys first for the same reason as the release loop
                // above.
                timeLyt.setVisibility(View.GONE);
                stopTimer();
                // stop all shown timers
                List<Integer> idSesList = new ArrayList<Integer>();
                if (timerViewHash != null && !timerViewHash.isEmpty()) {
                    for (Integer id : timerViewHash.keySet()) {
                        idSesList.add(id);
                    }
                    for (Integer id : idSesList) {
                        stopParking(id);
                    }
                }
            }
        }
    }

    /**
     * Holds the views of one countdown slot: the clickable outer layout, the add-time icon, the
     * countdown group with its day, hour and minute fields, and the permit label shown in place of
     * the countdown.
     */
    private class TimerView {
        public LinearLayout timeLyt;
        public ImageView timePlusImgv;
        public LinearLayout timerLyt;
        public TextView daysTxtv;
        public TextView hoursTxtv;
        public TextView minutesTxtv;
        public TextView permitTxtv;
    }

    /**
     * Registers once with the shared ObserverHandler; onDestroy removes this fragment again, so
     * update() stops receiving keys after that.
     */
    private void initObserver() {
        if (sQLiteObserver == null) {
            sQLiteObserver = ObserverHandler.getInstance();
            sQLiteObserver.addObserver(this);
        }
    }

    /**
     * Inflates the map layout on first use, or detaches the kept static layout from its previous
     * parent, since a view can have only one parent and addView throws otherwise. The
     * SupportMapFragment is then found through the child fragment manager and asked for the map
     * asynchronously; onMapReady continues the setup.
     */
    private void initGoogleMap() {
        if (mapLayout == null) {
            try {
                mapLayout = (LinearLayout) inflater.inflate(R.layout.parking_map_fragment, mainContainerLayout, false);
            } catch (InflateException e) {
                e.printStackTrace();
                Log.e("com.garrovik.mobileapp", getClass().getName() + " ->  InflateException parking_map_fragment ");
            }
        } else {
            ViewGroup parentView = (ViewGroup) mapLayout.getParent();
            if (parentView != null) {
                parentView.removeView(mapLayout);
            }
        }
        mainContainerLayout.addView(mapLayout);

        fragmentManager = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map_fragment);

        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        } else {
            Log.e("com.garrovik.mobileapp", getClass().getName() + " ->  mapFragment == null ");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once the map is available: turns on the my-location layer and button, installs the
        // click and info-window handlers, draws the markers, and performs any camera move asked
        // for before the map existed.
        this.googleMap = googleMap;

        this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        this.googleMap.setMyLocationEnabled(true);

        if (infoMarkerClickListener == null) {
            infoMarkerClickListener = new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Only zone markers open a zone screen; merchant markers sit in the same table
                    // but are ignored here.
                    if (markers != null) {
                        Model item = markers.get(marker);
                        if (item != null && item instanceof ParkingZone) {
                            ParkingZone parkingZone = (ParkingZone) item;
                            if (parkingZone != null && activity != null) {
                                activity.openCurrentParkingZone(parkingZone);
                            }
                        }
                    }
                }
            };
        }
        this.googleMap.setOnInfoWindowClickListener(infoMarkerClickListener);

        // Setting a custom info window adapter for the google map
        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker marker) {
                // The body is a bold centred title over a grey snippet TextView, so the
                // newline-joined snippet from refreshData shows one item per line.
                LinearLayout infoWindow = new LinearLayout(getContext());
                infoWindow.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(getContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                infoWindow.addView(title);
                infoWindow.addView(snippet);

                return infoWindow;
            }
        });

        // Markers can be drawn only now that googleMap is set; earlier refreshData calls skip the
        // drawing while it is null.
        refreshData();
        if (flagSetMyLocation) {
            gMapSetMyLocation();
        }
    }

    /**
     * Uses the last known location at once if there is one, otherwise waits for the first fix
     * through the one-shot listener. If the map or the handler is missing, the request is kept in
     * flagSetMyLocation and onMapReady repeats it.
     */
    private void gMapSetMyLocation() {
        if (googleMap != null && locationHandler != null) {
            Location location = locationHandler.getLastKnownLocation();
            if (location == null) {
                initLocationChangedDelegate();
            } else {
                setGmapByLocation(location);
            }
        } else {
            flagSetMyLocation = true;
        }
    }

    /**
     * Frames the user's location together with the first zone after
     * ParkingListFragment.sortByDistance orders all zones; with no zones it centres on the user at
     * zoom 14.
     */
    private void setGmapByLocation(Location loc) {
        if (googleMap != null && loc != null) {
            LatLng myLocation = new LatLng(loc.getLatitude(), loc.getLongitude());

            List<ParkingZone> lstParkingZones = ParkingZone.getAllItems();
            ParkingListFragment.sortByDistance(lstParkingZones);
            if (lstParkingZones.size() > 0) {
                ParkingZone nearestLot = lstParkingZones.get(0);
                LatLng nearestLotLocation = new LatLng(nearestLot.latitude, nearestLot.longitude);
                LatLngBounds BOUNDS = getCenteredBounds(myLocation, nearestLotLocation);
                // Padding is a tenth of the map layout width, e.g. 108 px for a 1080 px wide
                // layout. The pending flag is cleared only on this path, not on the zoom-only one.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(BOUNDS, (mapLayout.getWidth() / 10)));
                flagSetMyLocation = false;
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, DEFAULT_ZOOM));
            }
        }
    }

    /**
     * Mirrors center2 around center1 so center1 sits in the middle of the box: from (10, 20) and
     * (11, 18) the deltas are 1 and 2, giving southwest (9, 18) and northeast (11, 22).
     */
    private LatLngBounds getCenteredBounds(LatLng center1, LatLng center2) {
        double deltaLatitute = Math.abs(center1.latitude - center2.latitude);
        double deltaLongitute = Math.abs(center1.longitude - center2.longitude);
        LatLng southwest = new LatLng(center1.latitude - deltaLatitute, center1.longitude - deltaLongitute);
        LatLng northeast = new LatLng(center1.latitude + deltaLatitute, center1.longitude + deltaLongitute);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Public entry for moving the map to the user, with the same waiting rules as
     * gMapSetMyLocation.
     */
    public void setCurrentLocation() {
        gMapSetMyLocation();
    }

    /**
     * Rebuilds every marker: reads the two display preferences, reloads the active sessions,
     * clears the marker table and the map, then adds zones and merchants. Without a map only the
     * preferences, sessions and the emptied table change.
     */
    private void refreshData() {
        if (preferences != null) {
            this.showOthersLocation = preferences.getBoolean("show_active_parking");
            this.show24Location = preferences.getBoolean("show_24_hours_parking");
        }

        if (session != null && session.isValid() && activeParkingController != null) {
            activeParkings = activeParkingController.getActiveParkings();
        } else {
            activeParkings = null;
        }

        if (markers == null) {
            markers = new HashMap<Marker, Model>();
        } else {
            markers.clear();
        }

        if (googleMap != null) {
            googleMap.clear();
            // Zone numbers with an active session; stays empty without a controller, so then no
            // zone is drawn as parked-in.
            List<String> zoneNumbers = new ArrayList<String>();
            if (activeParkingController != null) {
                zoneNumbers = activeParkingController.getParkingZoneNumbers();
            }
            List<ParkingZone> lstParkingZones;
            // only zones with active parking, unless all locations are to be shown
            if (!showOthersLocation && activeParkings != null && !activeParkings.isEmpty()) {
                lstParkingZones = ParkingZone.getByNumberFrom(zoneNumbers);
            } else {
                // Also taken when there are no active sessions, so the zone filter applies only
                // while something is parked.
                lstParkingZones = ParkingZone.getAllItems();
            }
            for (ParkingZone parkingZone : lstParkingZones) {
                // A latitude or longitude of exactly 0 is treated as missing, so such zones get no
                // marker.
                if (parkingZone != null && parkingZone.longitude != 0 && parkingZone.latitude != 0) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(parkingZone.latitude, parkingZone.longitude));

                    if (parkingZone.name != null) {
                        options.title(parkingZone.name);
                    }

                    // Snippet items are joined with newlines: an address of 12 Main St with 40
                    // spaces, 7 free, gives three lines; zones counted by plate show only the
                    // address.
                    List<String> lstSnippets = new ArrayList<String>();
                    if (parkingZone.address != null
                            && !parkingZone.address.isEmpty()) {
                        lstSnippets.add(parkingZone.address);
                    }
                    if (!parkingZone.isByPlate) {
                        lstSnippets.add(String.format("Total Spaces: %d\nAvailable Spaces: %d", parkingZone.spacesCount, parkingZone.freeSpacesCount));
                    }
                    if (!lstSnippets.isEmpty()) {
                        options.snippet(TextUtils.join("\n", lstSnippets));
                    }

                    boolean isParkNow = false;
                    if (zoneNumbers.contains(parkingZone.number)) {
                        isParkNow = true;
                    }
                    // A zone with an active session is drawn as parked-in; a non-positive icon id
                    // leaves the default marker.
                    int markerIcon = parkingZone.getMapIcon(isParkNow, show24Location);
                    if (markerIcon > 0) {
                        options.icon(BitmapDescriptorFactory.fromResource(markerIcon));
                    }
                    Marker marker = googleMap.addMarker(options);
                    markers.put(marker, parkingZone);
                }
            }
            // Merchants follow the same coordinate and icon rules as zones, with the address alone
            // as snippet and no parked-in state.
            List<Merchant> lstMerchants = Merchant.getAllItems(true);
            for (Merchant merchant : lstMerchants) {
                if (merchant != null && merchant.longitude != 0 && merchant.latitude != 0) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(merchant.latitude, merchant.longitude));

                    if (merchant.name != null) {
                        options.title(merchant.name);
                    }
                    if (merchant.address != null) {
                        options.snippet(merchant.address);
                    }

                    int markerIcon = merchant.getMapIcon();
                    if (markerIcon > 0) {
                        options.icon(BitmapDescriptorFactory.fromResource(markerIcon));
                    }
                    Marker marker = googleMap.addMarker(options);
                    markers.put(marker, merchant);
                }
            }
        }
    }

    /**
     * Unregisters from the observer, clears the static map layout so the next instance inflates a
     * fresh one, and drops the slot collections so any later updateTimeParking call returns at
     * once.
     */
    @Override
    public void onDestroy() {
        if (sQLiteObserver != null) {
            sQLiteObserver.removeObserver(this);
        }
        // A first fix still awaited must not reach this fragment once it is gone.
        if (locationHandler != null && locationChangedDelegate != null) {
            locationHandler.setLocationChangedDelegate(null);
        }
        if (mapLayout != null) {
            // The layout's child views are removed before the static reference is dropped.
            mapLayout.removeAllViews();
            mapLayout = null;
        }
        activeParkings = null;
        if (timerViewHash != null) {
            timerViewHash.clear();
        }
        timerViewHash = null;
        if (freeTimerView != null) {
            freeTimerView.clear();
        }
        freeTimerView = null;

        application = null;
        datePeriodUtil = null;

        super.onDestroy();
    }

    @Override
    public void update(String key) {
        // Observer callback: the zone reload key redraws the markers and the tick key refreshes
        // the countdowns, both compared ignoring case; any other key, or null, is ignored.
        if (key != null) {
            if (key.compareToIgnoreCase("PARKING_ZONES_RELOAD") == 0) {
                refreshData();
            } else if (key.compareToIgnoreCase("com.garrovik.com.garrovik.mobileapp.gui.SIGNAL_TICK_TIMER") == 0) {
                updateTimeParking();
            }
        }
    }

}
