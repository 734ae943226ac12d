/*
 * Runs a camera-based AR view that guides the user to a destination point of interest, one route
 * step at a time. onResume asks for camera permission, then startArSession opens the AR session,
 * registers the rotation and magnetic sensors, picks an altitude source and starts two loops: a
 * 100 ms Rx tick that refreshes the status text, and a NavigationUpdater posted on the scene view
 * that reschedules itself every 300 ms. The updater shows a calibration hint and checks that the
 * phone is held upright, then requests a route for the location engine's position. updateSegments
 * and buildSegment turn the route into per-level segments of instructions, and updateNavigation
 * matches each new position to the nearest instruction, placing arrows under AR anchors or showing
 * the level-change panel. The segments, the nearest indices, the level-change fields and a
 * two-slot anchor ring are shared by these methods, and onPause ends both loops.
 */
package com.galvetro.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.model.VenueLocation;
import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * AR navigation fragment
 */
public class ArNavigationFragment extends Fragment implements SensorEventListener {

    /**
     * Passed to ArCoreApk.requestInstall; cleared once an install has been requested, so later
     * calls do not prompt the user again.
     */
    private boolean userRequestedInstall = true;
    /**
     * True only after the AR session has resumed without error; onPause uses it to decide whether
     * sensor listeners need removing, and the updater stops once it is false.
     */
    private boolean arRunning = false;

    /**
     * Looked up by the code stored in the fragment arguments; when null, the first updater run
     * stops the loop at once.
     */
    private Poi destinationPoi;

    private LocationEngine locationEngine;
    private DataApi dataApi;

    private Button closeButton;
    private ImageButton refreshButton;
    private TextView infoText;

    private ArSceneView arSceneView;

    private ConstraintLayout changeLevelLayout;
    private ImageView changeLevelImage;
    private TextView changeLevelInstruction;

    private ParameterListener parameterListener;

    private OnRequestClosingListener closingListener;

    private ViewGroup guideMessageLayout;
    private ImageView guideMessageImage;
    private TextView guideMessageText;

    private int textColor;
    private int tintColor;

    private Resources resources;
    /**
     * When the displayed-language preference changes, reloads the localized resources and the
     * "next step" labels, then sets needsRefresh so that the arrow messages already placed are
     * rebuilt with the new text.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener languageListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if ("com.galvetro.sdk.displayedLanguage".equals(key)) {
                        // resources is what every later getString call in this class reads, so
                        // replacing it here switches all text built afterwards.
                        resources = LocaleHelper.getResources(getContext());
                        leftNextStep.setText(resources.getString(R.string.cpn_ar_next_step));
                        rightNextStep.setText(resources.getString(R.string.cpn_ar_next_step));
                        needsRefresh = true;
                    }
                }
            };

    private ImageView leftBubble;
    private TextView leftNextStep;

    private ImageView rightBubble;
    private TextView rightNextStep;

    /**
     * Obtained once, on the first successful startArSession, and reused on later resumes.
     */
    private SensorManager sensorManager = null;
    private Sensor rotationSensor;
    private Sensor magneticSensor;
    /**
     * Next elapsed-realtime millisecond at which a rotation event is processed; events arriving
     * sooner are dropped, which limits orientation updates to about ten per second.
     */
    private long nextSensorTime = 0;
    /**
     * Latest rotation-vector event values; stays null until the first event, and createAnchorNode
     * reads its first four entries as a quaternion.
     */
    private float[] rotationVector = null;
    /**
     * Azimuth, pitch and roll in radians, written by SensorManager.getOrientation after the axis
     * remap.
     */
    private float[] orientation = new float[3];
    /**
     * Starts at -1, which getAccuracyLabel shows as "Unknown" until the magnetic sensor reports an
     * accuracy.
     */
    private int magneticAccuracy = -1;

    /**
     * Either a barometer-based tracker or an AR-camera-based one, chosen in startArSession;
     * updateNavigation asks it whether the height is stable before ending a level-change wait.
     */
    private ElevationMonitor altitudeTracker;
    private String altitudeSourceName = "";

    /**
     * Written by engineCallback on each location update and read by the updater; null until the
     * engine reports its first location.
     */
    private VenueLocation currentLocation = null;

    // Path construction
    private boolean pathRequested = false;
    /**
     * Route split into per-level segments by updateSegments; null until a route arrives and set
     * back to null when fetching fails.
     */
    private List<PathSegment> segments = null;

    // Navigation updated
    private int nearestSegmentIndex = -1;
    /**
     * Index of the instruction last matched inside nearestSegmentIndex; -1 means none, and the
     * next search then starts from the first instruction.
     */
    private int nearestInstructionIndex = -1;
    /**
     * True when the last instruction change reused the earlier anchor pair; it prevents reuse on
     * two advances in a row.
     */
    private boolean reuseNodes = false;

    /**
     * The ChangeLevel instruction being shown and the first instruction of the segment it leads
     * to; both are null outside a level change.
     */
    private NavigationInstruction levelChangeInstruction = null;
    private NavigationInstruction levelChangeTarget = null;
    /**
     * Elapsed-realtime millisecond at which the level-change panel was shown, or -1 when no level
     * change is in progress.
     */
    private long levelChangeStartTime = -1;
    /**
     * True only when the level change leads straight to the next segment and rises by three or
     * more levels; it lets the user leave the route near the change without a new route being
     * requested.
     */
    private boolean nearLevelChange = false;

    // Keep anchor nodes for cleanup
    private Node[] anchorNodes = new Node[2];
    /**
     * Slot last written; -1 means empty, so the next anchor goes to slot 0.
     */
    private int anchorIndex = -1;

    private Disposable updateSubscription = null;
    /**
     * Runnable posted on the scene view; onPause removes it by this reference, so it must stay the
     * instance that is posted.
     */
    private NavigationUpdater navigationUpdater = null;
    private Vector3 cameraPosition = null;
    private TrackingState trackingState = null;

    /**
     * Set by the refresh button, by a language change and by the return to an upright phone; the
     * updater then resets progress and places the instructions again.
     */
    private boolean needsRefresh = false;

    /**
     * -2 means the calibration hint has not been shown yet, a positive value is the
     * elapsed-realtime millisecond it appeared, and -1 means it is finished.
     */
    private long calibrationStartTime = -1;

    /**
     * Whether the last pitch reading counted as upright; while false the updater only shows the
     * hold-vertical hint.
     */
    private boolean phoneUpright = true;
    /**
     * Compass bearing in degrees that the user should face, compared with the azimuth to show the
     * left or right bubble; NaN hides both bubbles.
     */
    private double targetHeading = Double.NaN;

    /**
     * Used by the framework to recreate the fragment, with the arguments it was given
     */
    public ArNavigationFragment() {
    }

    /**
     * Construct an ArNavigationFragment. The values go in the arguments, which onCreateView reads.
     */
    public ArNavigationFragment(Poi destinationPoi, int textColor, int tintColor) {
        // Only the destination code is stored, not the Poi itself, so the framework can rebuild
        // the fragment through the empty constructor and onCreateView can look the Poi up again.
        Bundle arguments = new Bundle();
        arguments.putString("destinationPoiCode", destinationPoi == null ? null : destinationPoi.getCode());
        arguments.putInt("textColor", textColor);
        arguments.putInt("tintColor", tintColor);
        setArguments(arguments);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetic-field accuracy is kept; the rotation sensor reports its heading accuracy
        // inside each event instead.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticAccuracy = accuracy;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_arnav, container, false);
        // The colours come from the arguments written by the three-argument constructor and tint
        // both buttons below.
        textColor = getArguments().getInt("textColor");
        tintColor = getArguments().getInt("tintColor");

        needsRefresh = false;
        closeButton = view.findViewById(R.id.btnCloseAr);
        closeButton.getBackground().setTint(tintColor);
        closeButton.setTextColor(textColor);
        closeButton.setOnClickListener(v -> onCloseClick(v));

        refreshButton = view.findViewById(R.id.btnRefreshAr);
        refreshButton.getBackground().setTint(tintColor);
        refreshButton.getDrawable().setTint(textColor);
        refreshButton.setOnClickListener(v -> onRefreshClick(v));

        infoText = view.findViewById(R.id.txtInfo);
        // The status text is shown only when the boolean resource enables it, though
        // updateInfoText keeps writing it every tick.
        if (getResources().getBoolean(R.bool.cpn_ar_show_stat)) {
            infoText.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
        }

        arSceneView = view.findViewById(R.id.arsceneview);

        changeLevelLayout = view.findViewById(R.id.layoutAnnounceChangeLevel);
        changeLevelInstruction = view.findViewById(R.id.txtArChangeLevelInstruction);
        changeLevelImage = view.findViewById(R.id.imgArChangeLevel);
        // Starts with no level change in progress and the panel hidden, so the first normal
        // instruction is not held back by the 4-second wait.
        levelChangeStartTime = -1;
        changeLevelLayout.setVisibility(View.GONE);

        guideMessageLayout = view.findViewById(R.id.layoutArGuideMessage);
        guideMessageImage = view.findViewById(R.id.imgArGuideMessageImage);
        guideMessageText = view.findViewById(R.id.txtArGuideMessageText);
        guideMessageLayout.setVisibility(View.GONE);

        leftBubble = view.findViewById(R.id.imgArLeftBubble);
        leftNextStep = view.findViewById(R.id.txtArLeftNextStep);
        rightBubble = view.findViewById(R.id.imgArRightBubble);
        rightNextStep = view.findViewById(R.id.txtArRightNextStep);
        leftBubble.setVisibility(View.GONE);
        leftNextStep.setVisibility(View.GONE);
        rightBubble.setVisibility(View.GONE);
        rightNextStep.setVisibility(View.GONE);

        // The data and location services come from the SDK singleton; the destination code is
        // resolved against the data service here, once per created view.
        dataApi = SDK.getInstance().getDataApi();
        locationEngine = SDK.getInstance().getLocationEngine();
        destinationPoi = dataApi.getPoiByCode(getArguments().getString("destinationPoiCode"));

        resources = LocaleHelper.getResources(getContext());
        leftNextStep.setText(resources.getString(R.string.cpn_ar_next_step));
        rightNextStep.setText(resources.getString(R.string.cpn_ar_next_step));
        // Paired with the unregister call in onDestroy, which uses the same listener instance.
        LocaleHelper.registerPreferenceChangeListener(getContext(), languageListener);

        // Arms the calibration hint for the first updater run; since only view creation sets it,
        // the hint appears once per view and not on every resume.
        calibrationStartTime = -2;

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the scene view and its session; onPause has already paused it.
        arSceneView.destroy();
        LocaleHelper.unregisterPreferenceChangeListener(getContext(), languageListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop first, so currentLocation keeps its last value while paused.
        locationEngine.removeEngineStatusCallback(engineCallback);
        // Sensor listeners are registered only when a session started, so they are removed only in
        // that case.
        if (arRunning) {
            sensorManager.unregisterListener(this, rotationSensor);
            sensorManager.unregisterListener(this, magneticSensor);
        }
        // Disposing the interval stops updateCameraState and the status-text refresh.
        if (updateSubscription != null) {
            updateSubscription.dispose();
            updateSubscription = null;
        }
        // The update loop and the altitude tracker end here; startArSession starts both again.
        arSceneView.removeCallbacks(navigationUpdater);
        if (altitudeTracker != null) {
            altitudeTracker.stop();
        }
        // Cleared before the view pauses, so a NavigationUpdater run that a path callback still
        // reaches stops on its arRunning check.
        arRunning = false;
        arSceneView.pause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code used in onResume; an interrupted request can deliver empty
        // arrays, which the length check covers before the first result is read.
        if (requestCode == 101) {
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startArSession();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        locationEngine.addEngineStatusCallback(engineCallback);

        // Starts each resume as upright, so the hold-vertical hint is shown again only after a new
        // pitch reading above 60 degrees.
        phoneUpright = true;

        // With the permission already granted the session starts at once; otherwise startArSession
        // waits for the permission result.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 101);
        } else {
            startArSession();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            long currentTime = SystemClock.elapsedRealtime();
            // Throttle: once an event is handled, others are ignored for 100 ms.
            if (currentTime < nextSensorTime) {
                return;
            }
            rotationVector = event.values;
            float[] rotation = new float[9];
            SensorManager.getRotationMatrixFromVector(rotation, rotationVector);
            float[] remapped = new float[9];
            // Remaps the rotation so that orientation describes the phone held upright with its
            // camera facing forward; the updater reads pitch above 60 degrees as the phone not
            // being held upright.
            SensorManager.remapCoordinateSystem(
                    rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
            SensorManager.getOrientation(remapped, orientation);
            // The next event is taken no sooner than 100 ms from now.
            nextSensorTime = currentTime + 100;
        }
    }

    /**
     * Set closing listener for the fragment
     */
    public void setOnRequestClosingListener(OnRequestClosingListener listener) {
        closingListener = listener;
    }

    /**
     * Set parameter listener
     */
    public void setParameterListener(ParameterListener listener) {
        parameterListener = listener;
    }

    /**
     * Interface definition for a callback when parameter changes
     */
    public interface ParameterListener {
        /**
         * Called when the nearest instruction index changes
         *
         * @param segmentParameter     the segment index
         * @param instructionParameter the instruction index
         */
        void onNearestAlarmIndexChange(int segmentParameter, int instructionParameter);

        /**
         * Called when the segments list changes
         *
         * @param segments the list of new segments
         */
        void onNewAlarmCollection(List<PathSegment> segments);
    }

    /**
     * Interface definition for a callback to be invoked when the close button is clicked.
     */
    public interface OnRequestClosingListener {
        /**
         * Called when the close button is clicked
         */
        void onRequestClosing();
    }

    /**
     * Start the AR session
     */
    private void startArSession() {
        // Reset first so that every early return below leaves the session counted as not running.
        arRunning = false;
        try {
            // requestInstall either reports ARCore installed, which falls through to start the
            // session, or reports that it started an install, in which case the session waits for
            // the next resume.
            switch (ArCoreApk.getInstance().requestInstall(getActivity(), userRequestedInstall)) {
                case INSTALL_REQUESTED:
                    // Later calls then do not prompt the user to install again. The session starts
                    // on the resume that follows the installation.
                    userRequestedInstall = false;
                    return;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure of the install check, such as an unsupported device, ends here with a
            // message and no session.
            Toast.makeText(getActivity(), "AR Core is not available", Toast.LENGTH_LONG).show();
            return;
        }

        // A session is created and configured once; later resumes only resume the one already
        // attached to the scene view.
        if (arSceneView.getSession() == null) {
            try {
                Session session = new Session(getActivity());
                Config config = new Config(session);
                // Update with the latest camera image
                config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                session.configure(config);
                arSceneView.setupSession(session);
                arSceneView.resume();
                arRunning = true;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Unable to start AR camera", Toast.LENGTH_LONG).show();
                arRunning = false;
            }
        } else {
            try {
                arSceneView.resume();
                arRunning = true;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Unable to start AR camera", Toast.LENGTH_LONG).show();
                arRunning = false;
            }
        }

        if (arRunning) {
            if (sensorManager == null) {
                // The application context is used to obtain the sensor service.
                sensorManager = (SensorManager) getContext().getApplicationContext()
                        .getSystemService(Context.SENSOR_SERVICE);

                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
            // The rotation sensor is asked for 100*1000 microseconds, 100 ms, between events,
            // matching the throttle in onSensorChanged.
            sensorManager.registerListener(this, rotationSensor, 100 * 1000);
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);

            // Forces the updater to fetch a new route after each resume.
            pathRequested = false;

            // Try pressure first, if not available, use AR core
            PressureTracker pressureTracker = new PressureTracker(getContext());
            // The barometer is preferred; when no pressure sensor exists, the height change is
            // taken from the AR camera.
            if (pressureTracker.isAvailable()) {
                altitudeSourceName = "Pressure";
                altitudeTracker = pressureTracker;
            } else {
                altitudeSourceName = "ArSceneView";
                altitudeTracker = new ArElevationMonitor(arSceneView);
            }
            altitudeTracker.start();

            // A new updater is made on each start, so its lastLocation is null and its first run
            // after calibration counts the location as changed.
            navigationUpdater = new NavigationUpdater();
            // The first run is delayed by one second; later runs reschedule themselves through
            // scheduleUpdate.
            arSceneView.postDelayed(navigationUpdater, 1000);

            // Ticks from time zero every 100 ms, delivered on the main thread, which the scene
            // view and the TextView access requires.
            updateSubscription =
                    Observable.interval(0L, 100L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    tick -> {
                                        updateCameraState(tick);
                                    });
        }
    }

    /**
     * On click behavior of the refresh button
     */
    private void onRefreshClick(View view) {
        // Only flags the request; the next updater run clears the progress and places the
        // instructions again.
        needsRefresh = true;
    }

    /**
     * On click behavior of the close button
     */
    private void onCloseClick(View view) {
        if (closingListener != null) {
            closingListener.onRequestClosing();
        }
    }

    /**
     * Update the camera state and the status text
     */
    private void updateCameraState(Long tick) {
        // Reads the Sceneform camera's world position and the ARCore tracking state for the status
        // text; the frame is null until the session has produced one.
        cameraPosition = arSceneView.getScene().getCamera().getWorldPosition();

        Frame frame = arSceneView.getArFrame();
        if (frame != null) {
            Camera camera = frame.getCamera();
            trackingState = camera.getTrackingState();
        }

        updateInfoText();
    }

    /**
     * Build segment with list of navigation paths
     */
    private PathSegment buildSegment(List<NavigationPath> paths) {
        // Precondition: paths is non-empty, all on one level (updateSegments groups them so), and
        // each lnglats holds longitude-latitude pairs. The segment level is taken from the first
        // path.
        PathSegment segment = new PathSegment();
        segment.isBetween = false;
        segment.instructions = new ArrayList<>();
        segment.level = paths.get(0).level;
        segment.zones = new ArrayList<>(paths.size());

        List<VenueLocation> locations = new ArrayList<>();

        // Build venue locations for turf calculation
        for (NavigationPath path : paths) {
            segment.zones.add(path.zone);

            // Convert the whole path into venue locations
            List<Point> points = new ArrayList<>();
            // lnglats is a flat array of alternating longitude and latitude, so each step reads
            // one pair.
            for (int j = 0; j < path.lnglats.length; j += 2) {
                points.add(Point.fromLngLat(path.lnglats[j], path.lnglats[j + 1]));
            }

            LineString line = LineString.fromLngLats(points);

            // Down-sample the path to 5m steps
            double length = TurfMeasurement.length(line, "meters");

            // VenueLocation takes latitude first, hence index 1 before index 0 for the path's
            // start.
            locations.add(
                    new VenueLocation(
                            path.lnglats[1], path.lnglats[0], path.level, path.zone));

            // Adds points every 5 m after the start and stops when less than 2.5 m would remain,
            // so the final gap before the end point lies between 2.5 and 7.5 m. Example: a 12 m
            // path gives points at 0, 5 and 12 m; a 13 m path gives 0, 5, 10 and 13 m; a path of 5
            // m or less gives only its start and end.
            double currentDistance = 5.0;
            while (currentDistance < length) {
                Point point = TurfMeasurement.along(line, currentDistance, "meters");
                locations.add(
                        new VenueLocation(
                                point.latitude(), point.longitude(), path.level, path.zone));

                currentDistance += 5;
                if (length - currentDistance < 2.5) {
                    break;
                }
            }

            // The path's last pair is added as the end point, again latitude first.
            locations.add(
                    new VenueLocation(
                            path.lnglats[path.lnglats.length - 1],
                            path.lnglats[path.lnglats.length - 2],
                            path.level,
                            path.zone));
        }

        double[] bearingDeltas = new double[locations.size()];

        // Calculate bearing delta for each point
        for (int i = 1; i < locations.size() - 1; i++) {
            VenueLocation previousLocation = locations.get(i - 1);
            VenueLocation currentLocation = locations.get(i);
            VenueLocation nextLocation = locations.get(i + 1);

            Point previousPoint = previousLocation.getTurfPoint();
            Point currentPoint = currentLocation.getTurfPoint();
            Point nextPoint = nextLocation.getTurfPoint();

            double bearing1 = TurfMeasurement.bearing(previousPoint, currentPoint);
            double bearing2 = TurfMeasurement.bearing(currentPoint, nextPoint);
            bearingDeltas[i] = bearing2 - bearing1;
            // Normalizes the turn into the range (-180, 180]. Example: bearings 170 then -170 give
            // -340, which becomes a right turn of 20.
            if (bearingDeltas[i] <= -180) {
                bearingDeltas[i] += 360;
            }
            if (bearingDeltas[i] > 180) {
                bearingDeltas[i] -= 360;
            }
        }

        // One instruction for each inner point, classified by its bearing change
        for (int i = 1; i < locations.size() - 1; i++) {
            VenueLocation venueLocation = locations.get(i);
            NavigationInstruction instruction = new NavigationInstruction();
            instruction.point = venueLocation.getTurfPoint();
            instruction.level = venueLocation.level;
            instruction.zone = venueLocation.zone;
            instruction.previousPoint = locations.get(i - 1).getTurfPoint();
            instruction.bearing =
                    TurfMeasurement.bearing(
                            locations.get(i - 1).getTurfPoint(),
                            venueLocation.getTurfPoint());
            instruction.bearingToNext =
                    TurfMeasurement.bearing(
                            venueLocation.getTurfPoint(),
                            locations.get(i + 1).getTurfPoint());

            if (i == 0) {
                instruction.maneuver = Maneuver.Forward;
                segment.instructions.add(instruction);
            } else {
                // deltaToFar adds the following deltas while they keep the same sign and stay
                // under 45 degrees each, so a gentle bend spread over several points counts as one
                // turn.
                double deltaToNext = bearingDeltas[i];
                double deltaToFar = deltaToNext;
                if (i < locations.size() - 2) { // More than 2 step remaining
                    for (int j = i + 1; j < locations.size() - 1; j++) {
                        if (bearingDeltas[i] * bearingDeltas[j] < 0 || Math.abs(bearingDeltas[j]) >= 45) {
                            break;
                        }

                        deltaToFar += bearingDeltas[j];
                    }
                }

                // Example: deltas 20, 15, 15, -5 give deltaToFar 50; the first turn is under 45
                // and the total is over 45, so the point becomes ForwardRight. A delta of 90 makes
                // TurnRight, since the sum only grows in the same direction. A delta of 20
                // followed by -10 stays Forward.
                if (Math.abs(bearingDeltas[i]) < 45 && deltaToFar > 45) {
                    instruction.maneuver = Maneuver.ForwardRight;
                } else if (Math.abs(bearingDeltas[i]) < 45 && deltaToFar < -45) {
                    instruction.maneuver = Maneuver.ForwardLeft;
                } else if (deltaToNext > 45 && deltaToFar > 45) {
                    instruction.maneuver = Maneuver.TurnRight;
                } else if (deltaToNext < -45 && deltaToFar < -45) {
                    instruction.maneuver = Maneuver.TurnLeft;
                } else {
                    // Not enough change in bearing
                    instruction.maneuver = Maneuver.Forward;
                }

                segment.instructions.add(instruction);
            }
        }

        // The last location becomes the final instruction, with no following bearing;
        // updateSegments later turns it into ChangeLevel or Destination. A segment thus holds one
        // instruction per inner point plus this one.
        NavigationInstruction instruction = new NavigationInstruction();
        instruction.point = locations.get(locations.size() - 1).getTurfPoint();
        instruction.level = segment.level;
        instruction.zone = segment.zones.get(segment.zones.size() - 1);
        if (locations.size() - 2 >= 0) {
            instruction.previousPoint = locations.get(locations.size() - 2).getTurfPoint();
            instruction.bearing = TurfMeasurement.bearing(locations.get(locations.size() - 2).getTurfPoint(), locations.get(locations.size() - 1).getTurfPoint());
        } else {
            instruction.previousPoint = locations.get(locations.size() - 1).getTurfPoint();
            instruction.bearing = TurfMeasurement.bearing(locations.get(locations.size() - 1).getTurfPoint(), locations.get(locations.size() - 1).getTurfPoint());
        }
        instruction.bearingToNext = 0;
        segment.instructions.add(instruction);

        return segment;
    }

    /**
     * Update the status view information
     */
    private void updateInfoText() {
        // Builds the status text from the sensor readings, the tracking state, the camera position
        // and the altitude source.
        StringBuilder textBuilder = new StringBuilder();

        if (orientation != null && rotationVector != null) {
            textBuilder.append(
                    String.format("Azimuth: %.4f, Pitch: %.4f, Roll: %.4f, Heading accuracy: %s\n",
                            java.lang.Math.toDegrees(orientation[0]),
                            java.lang.Math.toDegrees(orientation[1]),
                            java.lang.Math.toDegrees(orientation[2]),
                            rotationVector[4] == -1 ? "Unknown" : String.format("%.4f", java.lang.Math.toDegrees(rotationVector[4]))));
        }

        textBuilder.append("Magnetic field accuracy: " + getAccuracyLabel(magneticAccuracy) + "\n");

        textBuilder.append(
                String.format("AR Camera (%s): ",
                        trackingState == null ? "Tracking: N/A" : trackingState.toString()));

        if (cameraPosition != null) {
            textBuilder.append(
                    String.format("X=%.4f, Y=%.4f, Z=%.4f\n",
                            cameraPosition.x, cameraPosition.y, cameraPosition.z));
        } else {
            textBuilder.append("Unknown position\n");
        }

        if (altitudeTracker == null) {
            textBuilder.append("Altitude: Unknown");
        } else {
            textBuilder.append(String.format("Altitude (%s): %s", altitudeSourceName, altitudeTracker.isStable() ? "Stable" : "Changing"));
        }

        infoText.setText(textBuilder.toString());
    }

    /**
     * Update path segments and instructions
     */
    private void updateSegments(List<NavigationPath> paths) {
        // Splits the route into segments by level, marks how each segment ends, and marks short
        // segments between level changes, then resets navigation progress and notifies the
        // parameter listener.
        List<PathSegment> pathSegments = new ArrayList<>();
        List<Point> secondPoints = new ArrayList<>();

        // Collect same level instructions in a trip segment
        List<NavigationPath> buffer = new ArrayList<>(paths.size());
        // Consecutive paths on the same level go into one segment; a change of level closes the
        // buffer. Example: levels 1,1,2,2,1 give three segments, [1,1], [2,2] and [1].
        for (NavigationPath path : paths) {
            if (buffer.size() > 0 && buffer.get(buffer.size() - 1).level != path.level) {
                pathSegments.add(buildSegment(buffer));
                // secondPoints holds, for each segment, the second coordinate of its paths taken
                // together, or null when the segment has only one coordinate.
                secondPoints.add(getSecondPoint(buffer));
                buffer.clear();
            }
            buffer.add(path);
        }
        if (buffer.size() != 0) {
            pathSegments.add(buildSegment(buffer));
            secondPoints.add(getSecondPoint(buffer));
        }

        // Add instructions for level change
        int segmentCount = pathSegments.size();
        // Every segment but the last ends with a ChangeLevel instruction that targets the next
        // segment's level and first zone; the last segment ends at Destination.
        for (int i = 0; i < segmentCount; i++) {
            PathSegment segment = pathSegments.get(i);
            List<NavigationInstruction> instructions = segment.instructions;
            NavigationInstruction endInstruction = instructions.get(instructions.size() - 1);

            int nextStart;
            if (i != segmentCount - 1) {
                nextStart = i + 1;
                PathSegment nextSegment = pathSegments.get(nextStart);

                // Set navigation instruction of level change
                endInstruction.maneuver = Maneuver.ChangeLevel;
                endInstruction.targetLevel = nextSegment.level;
                endInstruction.targetZone = nextSegment.zones.get(0);

                List<NavigationInstruction> nextInstructions = nextSegment.instructions;
                int nextCount = nextInstructions.size();

                // The arrival direction runs from the next segment's start to its second
                // coordinate; without a second coordinate, it runs from this segment's end to the
                // next segment's start.
                Point prevOfPrev = secondPoints.get(nextStart) == null ? endInstruction.point : nextInstructions.get(0).previousPoint;
                Point endOfPrev = secondPoints.get(nextStart) == null ? nextInstructions.get(0).previousPoint : secondPoints.get(nextStart);
                Point endOfNext = nextInstructions.get(nextCount - 1).point;

                // The departure direction points at the first instruction of the next segment more
                // than 7 m from endOfPrev, or at its last instruction if none is that far.
                int j = 1;
                while (j < nextCount) {
                    Point point = nextInstructions.get(j).point;
                    double distance = TurfMeasurement.distance(endOfPrev, point, "meters");
                    if (distance > 7) {
                        endOfNext = point;
                        break;
                    }
                    j++;
                }

                double endingBearing = TurfMeasurement.bearing(endOfPrev, endOfNext);
                double bearing = TurfMeasurement.bearing(prevOfPrev, endOfPrev);
                double bearingDelta = endingBearing - bearing;
                endInstruction.bearing = TurfMeasurement.bearing(prevOfPrev, endOfPrev);
                endInstruction.bearingToNext = TurfMeasurement.bearing(endOfPrev, endOfNext);

                while (bearingDelta <= -180) {
                    bearingDelta += 360;
                }
                while (bearingDelta > 180) {
                    bearingDelta -= 360;
                }

                // Classifies the turn the user makes after the level change. Example: arrival
                // bearing 0 and departure bearing 150 give 150, RightUTurn; 100 gives TurnRight;
                // -60 gives TurnLeft; 30 stays Forward.
                if (bearingDelta > 133) {
                    endInstruction.secondaryManeuver = Maneuver.RightUTurn;
                } else if (bearingDelta > 45) {
                    endInstruction.secondaryManeuver = Maneuver.TurnRight;
                } else if (bearingDelta < -133) {
                    endInstruction.secondaryManeuver = Maneuver.LeftUTurn;
                } else if (bearingDelta < -45) {
                    endInstruction.secondaryManeuver = Maneuver.TurnLeft;
                } else {
                    endInstruction.secondaryManeuver = Maneuver.Forward;
                }
            } else {
                endInstruction.maneuver = Maneuver.Destination;
            }

            // The instruction just before a level change or the destination carries that as its
            // secondary maneuver, so its message can announce it; a Forward followed by a turn
            // announces the turn instead.
            for (int j = 0; j < instructions.size() - 1; j++) {
                NavigationInstruction instruction1 = instructions.get(j);
                NavigationInstruction instruction2 = instructions.get(j + 1);

                if (instruction2.maneuver == Maneuver.ChangeLevel) {
                    instruction1.secondaryManeuver = Maneuver.ChangeLevel;
                    instruction1.targetLevel = instruction2.targetLevel;
                    instruction1.targetZone = instruction2.targetZone;
                } else if (instruction2.maneuver == Maneuver.Destination) {
                    instruction1.secondaryManeuver = Maneuver.Destination;
                }

                if (instruction1.maneuver == Maneuver.Forward &&
                        (instruction2.maneuver == Maneuver.TurnLeft || instruction2.maneuver == Maneuver.TurnRight)) {
                    instruction1.secondaryManeuver = instruction2.maneuver;
                }
            }
        }

        // Find stair between segment and mark between segment
        for (int i = 0; i < segmentCount;) {
            int startIndex = i;
            int direction = 0;
            while (true) {
                PathSegment currentSegment = pathSegments.get(i);
                int currentLevel = currentSegment.level;
                String currentZone =
                        currentSegment.zones.get(currentSegment.zones.size() - 1);

                i++;
                if (i >= segmentCount) {
                    break;
                }

                PathSegment nextSegment = pathSegments.get(i);
                if (!currentZone.equals(nextSegment.zones.get(0))) {
                    break;
                }

                // Any level that is not higher counts as going down.
                int tempDirection = nextSegment.level > currentLevel ? 1 : -1;

                // The first step of a run only fixes its direction, so the distance check below is
                // not applied to it; the marking loop checks it later.
                if (direction == 0) {
                    direction = tempDirection;
                    continue;
                }
                if (tempDirection != direction) {
                    break;
                }

                List<NavigationInstruction> instructions = nextSegment.instructions;
                Point beginning = instructions.get(0).previousPoint;
                Point end = instructions.get(instructions.size() - 1).point;

                // If stair segment is too long, it is not stair
                if (TurfMeasurement.distance(beginning, end, "meters") > 40) {
                    break;
                }
            }

            // Mark between segment
            for (int j = startIndex + 1; j <= i - 2; j++) {
                PathSegment between = pathSegments.get(j);
                List<NavigationInstruction> betweenInstructions = between.instructions;
                Point beginning = betweenInstructions.get(0).previousPoint;
                Point end = betweenInstructions.get(betweenInstructions.size() - 1).point;
                double distance = TurfMeasurement.distance(beginning, end, "meters");

                // Segments spanning more than 40 m are left as normal segments.
                if (distance > 40) {
                    continue;
                }

                NavigationInstruction beginningInstruction = new NavigationInstruction();
                beginningInstruction.maneuver = Maneuver.LevelInBetween;
                beginningInstruction.point = beginning;
                beginningInstruction.level = between.level;
                beginningInstruction.zone = between.zones.get(0);

                NavigationInstruction endInstruction = new NavigationInstruction();
                endInstruction.maneuver = Maneuver.LevelInBetween;
                endInstruction.point = end;
                endInstruction.level = between.level;

                endInstruction.zone = between.zones.get(between.zones.size() - 1);
                // The end instruction keeps the turn computed for the original segment end and
                // targets the segment after this one.
                endInstruction.secondaryManeuver = betweenInstructions.get(betweenInstructions.size() - 1).secondaryManeuver;
                endInstruction.targetLevel = pathSegments.get(j + 1).level;
                endInstruction.targetZone = pathSegments.get(j + 1).zones.get(0);


                between.isBetween = true;
                // Arrays.asList gives a fixed-size list. Later code must not add or remove
                // instructions on a between segment. onBetweenSegmentReached relies on index 1
                // carrying the target level and zone.
                between.instructions = Arrays.asList(beginningInstruction, endInstruction);
            }
            // The next scan starts at the last segment of this run, so it can begin a new run;
            // when no progress was made it moves one segment on. Example: after the run above,
            // scanning resumes at index 3.
            i = (i - 1) > startIndex ? (i - 1) : (startIndex + 1);
        }

        Log.d("ARNavigationFragment", "All instruction");
        for (PathSegment segment : pathSegments) {
            Log.d("ARNavigationFragment", String.format("At [%s]|%d (isBetween=%s)", TextUtils.join(" ", segment.zones), segment.level, segment.isBetween));
            for (int i = 0; i < segment.instructions.size(); i++) {
                Log.d("ARNavigationFragment", String.format("  %s %s", segment.instructions.get(i).maneuver, segment.instructions.get(i).secondaryManeuver));
            }
        }

        // A new route resets all progress, so the next updateNavigation places its anchors from
        // scratch.
        segments = pathSegments;
        nearestSegmentIndex = -1;
        nearestInstructionIndex = -1;
        reuseNodes = false;
        levelChangeInstruction = null;
        levelChangeTarget = null;

        if (parameterListener != null) {
            parameterListener.onNewAlarmCollection(pathSegments);
        }
    }

    /**
     * Show level change message
     */
    private void showLevelChange(NavigationInstruction instruction) {
        // Clears the heading so the turn bubbles hide during the level change, and starts the
        // timer that updateNavigation waits on.
        targetHeading = Double.NaN;
        levelChangeStartTime = SystemClock.elapsedRealtime();
        changeLevelLayout.setVisibility(View.VISIBLE);

        // Show level change message
        Level toLevel =
                dataApi.getLevelByZoneAndIntLevel(
                        instruction.targetZone, instruction.targetLevel);
        // The message reads as "up to" or "down to", the target level's localized name and the
        // following turn.
        String targetName = LocaleHelper.getName(getContext(), toLevel.getName());

        int imageId = getLevelChangeIcon(instruction);
        Glide.with(getActivity()).load(Integer.valueOf(imageId)).into(changeLevelImage);

        if (instruction.targetLevel < instruction.level) {
            targetName = resources.getString(R.string.cpn_ar_down_to) + targetName;
        } else {
            targetName = resources.getString(R.string.cpn_ar_up_to) + targetName;
        }

        // A null secondary maneuver adds nothing; Forward and any maneuver not listed take the
        // go-forward suffix.
        if (instruction.secondaryManeuver != null) {
            switch (instruction.secondaryManeuver) {
                case TurnLeft:
                    targetName += resources.getString(R.string.cpn_ar_and_go_left);
                    break;
                case TurnRight:
                    targetName += resources.getString(R.string.cpn_ar_and_go_right);
                    break;
                case LeftUTurn:
                    targetName += resources.getString(R.string.cpn_ar_and_left_u_turn);
                    break;
                case RightUTurn:
                    targetName += resources.getString(R.string.cpn_ar_and_right_u_turn);
                    break;
                default:
                    targetName += resources.getString(R.string.cpn_ar_and_go_forward);
            }
        }
        changeLevelInstruction.setText(targetName);
    }

    /**
     * Place the arrow and the message of an instruction at the given position
     */
    private void placeInstruction(NavigationInstruction instruction, double x, double z, Node instructionNode) {
        // Show navigation instructions
        String instructionText = "";
        // rotation is in degrees about the local up axis, taken from the negated bearing; turn
        // arrows add or subtract 90 degrees from it.
        double rotation = 0;
        int imageId = 0;
        int signImageId = -1;

        // ChangeLevel, LevelInBetween and the U-turns leave no arrow image or text;
        // updateNavigation shows those through the level-change panel instead.
        switch (instruction.maneuver) {
            case Forward:
                rotation = -instruction.bearingToNext;
                imageId = R.drawable.cpn_ar_goforward;
                instructionText = resources.getString(R.string.cpn_ar_this_way);
                signImageId = R.drawable.cpn_ar_sign_forward;
                break;
            case ForwardLeft:
                rotation = -instruction.bearingToNext;
                imageId = R.drawable.cpn_ar_goforward;
                instructionText = resources.getString(R.string.cpn_ar_keep_to_the_left);
                signImageId = R.drawable.cpn_ar_sign_forward_left;
                break;
            case ForwardRight:
                rotation = -instruction.bearingToNext;
                imageId = R.drawable.cpn_ar_goforward;
                instructionText = resources.getString(R.string.cpn_ar_keep_to_the_right);
                signImageId = R.drawable.cpn_ar_sign_forward_right;
                break;
            case TurnLeft:
                rotation = -instruction.bearingToNext + 90;
                imageId = R.drawable.cpn_ar_turnleft;
                instructionText = resources.getString(R.string.cpn_ar_turn_left);
                signImageId = R.drawable.cpn_ar_sign_turnleft;
                break;
            case TurnRight:
                rotation = -instruction.bearingToNext - 90;
                imageId = R.drawable.cpn_ar_turnright;
                instructionText = resources.getString(R.string.cpn_ar_turn_right);
                signImageId = R.drawable.cpn_ar_sign_turnright;
                break;
            case Destination:
                rotation = -instruction.bearing;
                imageId = R.drawable.cpn_ar_destination;
                break;
            case ChangeLevel:
            case LeftUTurn:
            case LevelInBetween:
            case RightUTurn:
                break;
        }

        // May show an additional secondary maneuver before a level-change
        if (instruction.secondaryManeuver != null) {
            switch (instruction.secondaryManeuver) {
                case TurnLeft:
                    instructionText += resources.getString(R.string.cpn_ar_to_turn_left);
                    break;
                case TurnRight:
                    instructionText += resources.getString(R.string.cpn_ar_to_turn_right);
                    break;
                case Destination:
                    instructionText += resources.getString(R.string.cpn_ar_to_destination);
                    break;
                case ChangeLevel:
                    Level toLevel = dataApi.getLevelByZoneAndIntLevel(
                                    instruction.targetZone, instruction.targetLevel);
                    String targetName = LocaleHelper.getName(getContext(), toLevel.getName());
                    instructionText += resources.getString(R.string.cpn_ar_to) + targetName;
                    signImageId = getLevelChangeIcon(instruction);
                    break;
                default:
                    break;
            }
        }

        final int imageResource = imageId;
        final String finalInstructionText = instructionText;

        // Instruction arrow
        CompletableFuture<ViewRenderable> arrowRenderableFuture = ViewRenderable.builder().setView(getContext(), R.layout.view_ar_arrow)
            .setVerticalAlignment(ViewRenderable.VerticalAlignment.CENTER)
            .setHorizontalAlignment(ViewRenderable.HorizontalAlignment.CENTER).build();

        Node arrowNode = new Node();
        arrowNode.setParent(instructionNode);

        // The destination marker sits above the anchor height and other arrows sit below it.
        if (instruction.maneuver == Maneuver.Destination) {
            arrowNode.setLocalPosition(new Vector3((float) x, 0.2f, (float) z));
        } else {
            arrowNode.setLocalPosition(new Vector3((float) x, -0.6f, (float) z));
        }

        // The forward arrow image gets a second rotation of -85 degrees about the local right axis
        // after the heading rotation; turn images keep only the heading rotation.
        if (imageResource == R.drawable.cpn_ar_goforward) {
            Quaternion r1 = Quaternion.axisAngle(Vector3.up(), (float) rotation);
            Quaternion r2 = Quaternion.axisAngle(Vector3.right(), -85);
            Quaternion r3 = Quaternion.multiply(r1, r2);
            arrowNode.setLocalRotation(r3);
        } else {
            arrowNode.setLocalRotation(Quaternion.axisAngle(Vector3.up(), (float) rotation));
        }

        // Instruction message
        boolean hasInstruction = finalInstructionText.length() != 0;

        CompletableFuture<ViewRenderable> instructionRenderableFuture = null;
        Node instructionTextNode = null;
        if (hasInstruction) {
            instructionTextNode = new Node();
            instructionTextNode.setParent(instructionNode);
            instructionTextNode.setLocalPosition(new Vector3((float) x, 0.6f, (float) z));
            instructionTextNode.setLocalRotation(Quaternion.axisAngle(Vector3.up(), (float) rotation));

            instructionRenderableFuture =
                    ViewRenderable.builder().setView(getContext(), R.layout.view_ar_instruction)
                            .setVerticalAlignment(ViewRenderable.VerticalAlignment.CENTER)
                            .setHorizontalAlignment(ViewRenderable.HorizontalAlignment.CENTER).build();
        }

        final CompletableFuture<ViewRenderable> finalInstructionRenderableFuture = instructionRenderableFuture;
        final int finalSignImageId = signImageId;
        final Node finalInstructionTextNode = instructionTextNode;
        // Waits for every renderable the node needs; on failure the error is logged and the nodes
        // stay without renderables.
        CompletableFuture.allOf(hasInstruction ? new CompletableFuture[] { arrowRenderableFuture, finalInstructionRenderableFuture } : new CompletableFuture[] { arrowRenderableFuture }).handle(
            (notUsedItem, throwable) -> {
                if (throwable != null) {
                    Log.e("ARNavigationFragment", "Error loading future");
                    throwable.printStackTrace();
                    return null;
                }

                ViewRenderable arrowRenderable;
                ViewRenderable instructionRenderable;
                try {
                    arrowRenderable = arrowRenderableFuture.get();
                    if (hasInstruction) {
                        instructionRenderable = finalInstructionRenderableFuture.get();
                    } else {
                        instructionRenderable = null;
                    }
                } catch (Exception e) {
                    Log.e("ARNavigationFragment", "Error obtaining view renderable");
                    e.printStackTrace();
                    return null;
                }

                // Update arrow image
                ImageView imageView = (ImageView) arrowRenderable.getView();
                // The image is chosen here, after loading, because the arrow layout is shared by
                // all maneuvers.
                Drawable drawable = resources.getDrawable(imageResource, null);
                imageView.setImageDrawable(drawable);

                arrowNode.setRenderable(arrowRenderable);

                // Update instruction message
                if (hasInstruction) {
                    ConstraintLayout layout = (ConstraintLayout) instructionRenderable.getView();
                    TextView textView = layout.findViewById(R.id.txtArInstruction);

                    ImageView signImageView = layout.findViewById(R.id.imgArInstructionSideImage);
                    Drawable signDrawable = resources.getDrawable(finalSignImageId, null);
                    signImageView.setImageDrawable(signDrawable);

                    textView.setText(finalInstructionText);
                    finalInstructionTextNode.setRenderable(instructionRenderable);
                }
                return null;
            });
    }

    /**
     * Return the second point of a trip segment
     */
    private Point getSecondPoint(List<NavigationPath> pathList) {
        // Counts coordinate pairs across all paths in order and returns the second one. Example:
        // when the first path has a single pair, the result is the first pair of the second path.
        // Fewer than two pairs in total give null.
        Point secondPoint = null;

        int index = 0;
        for (NavigationPath path : pathList) {
            for (int j = 0; j < path.lnglats.length; j += 2) {
                index++;
                if (index == 2) {
                    secondPoint = Point.fromLngLat(path.lnglats[j], path.lnglats[j + 1]);
                    return secondPoint;
                }
            }
        }
        return secondPoint;
    }

    /**
     * Create an anchor node
     */
    private Node createAnchorNode(Frame frame) {
        // Anchors at the device's current sensor pose, so instruction offsets are measured from
        // where the user stands now.
        Pose devicePose = frame.getAndroidSensorPose();
        Anchor anchor = arSceneView.getSession().createAnchor(devicePose);

        Node anchorNode = new AnchorNode(anchor);
        anchorNode.setParent(arSceneView.getScene());

        Node rotationNode = new Node();
        rotationNode.setParent(anchorNode);
        rotationNode.setLocalPosition(Vector3.zero());
        // Requires a rotation-vector event to have arrived. The sensor quaternion, read as x, y,
        // z, w, is inverted to undo the device rotation, and the next node adds a 90-degree turn
        // about the x axis before offsets derived from compass bearings are applied.
        rotationNode.setLocalRotation(
                new Quaternion(rotationVector[0], rotationVector[1], rotationVector[2], rotationVector[3]).inverted());

        Node instructionNode = new Node();
        instructionNode.setParent(rotationNode);
        instructionNode.setLocalPosition(Vector3.zero());
        instructionNode.setLocalRotation(
                Quaternion.axisAngle(new Vector3(1, 0, 0), 90).normalized());

        // The slot alternates 0, 1, 0, ...; the node written two calls ago is detached before it
        // is replaced, so the previous anchor survives.
        anchorIndex = (anchorIndex + 1) % 2;
        detachNode(anchorNodes[anchorIndex]);
        anchorNodes[anchorIndex] = instructionNode;

        return instructionNode;
    }

    /**
     * Detach the anchor node
     */
    private void detachNode(Node node) {
        if (node == null) {
            return;
        }

        // The node passed is an instruction node, whose grandparent is the AnchorNode made in
        // createAnchorNode; detaching its anchor and removing it from the scene drops the whole
        // subtree.
        AnchorNode anchorNode = (AnchorNode) node.getParent().getParent();
        anchorNode.getAnchor().detach();
        anchorNode.setParent(null);
    }

    /**
     * Clear all anchor nodes
     */
    private void clearAnchors() {
        // Both slots are cleared and the index reset, so the next createAnchorNode fills slot 0.
        detachNode(anchorNodes[0]);
        detachNode(anchorNodes[1]);
        anchorNodes[0] = null;
        anchorNodes[1] = null;
        anchorIndex = -1;
    }

    /**
     * Get proper image resource id for level change display
     */
    private int getLevelChangeIcon(NavigationInstruction instruction) {
        // A change of zone uses stairs. In the same zone a rise of three or more levels uses the
        // lift; otherwise escalators, chosen by direction. Example: level 1 to 4 in one zone gives
        // the lift, and 4 to 1 gives escalator down.
        if (!instruction.zone.equals(instruction.targetZone)) {
            return instruction.targetLevel < instruction.level ? R.drawable.cpn_ar_stair_down : R.drawable.cpn_ar_stair_up;
        }

        return instruction.targetLevel - instruction.level >= 3 ? R.drawable.cpn_ar_lift_up :
                instruction.targetLevel < instruction.level ? R.drawable.cpn_ar_escalator_down : R.drawable.cpn_ar_escalator_up;
    }

    /**
     * Convert accuracy into human readable format
     */
    private String getAccuracyLabel(int accuracy) {
        // Unreliable and the initial -1 both fall under "Unknown".
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                return "High";
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                return "Low";
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                return "Medium";
            default:
                return "Unknown";
        }
    }

    /**
     * Drives navigation on the main thread: each run either reschedules itself after 300 ms or
     * hands over to a route request whose callbacks continue the chain.
     */
    private class NavigationUpdater implements Runnable {
        /**
         * Location seen on the last run that treated the location as changed; null forces the next
         * such check to count as a change.
         */
        private VenueLocation lastLocation = null;

        @Override
        public void run() {
            // The update chain ends here and the altitude tracker stops. onPause sets arRunning
            // false and removes the pending run, so a run still reached after it, from a path
            // callback, stops here.
            if (!arRunning || destinationPoi == null) {
                if (altitudeTracker != null) {
                    altitudeTracker.stop();
                    altitudeTracker = null;
                }
                return;
            }

            // The calibration hint stays up for at least 2.5 seconds, checked every 300 ms, and no
            // route is requested until it has gone.
            if (calibrationStartTime == -2) {
                // First run, start calibration message
                calibrationStartTime = SystemClock.elapsedRealtime();
                guideMessageLayout.setVisibility(View.VISIBLE);
                guideMessageImage.setImageResource(R.drawable.cpn_ar_calibrate_illustration);
                guideMessageText.setText(
                        resources.getString(R.string.cpn_ar_calibrate_figure_eight));
                scheduleUpdate();
                return;
            } else if (calibrationStartTime > 0) {
                // Calibration message is showing
                long currentTime = SystemClock.elapsedRealtime();
                if (currentTime - calibrationStartTime >= 2500) {
                    calibrationStartTime = -1;
                    guideMessageLayout.setVisibility(View.GONE);
                }
                scheduleUpdate();
                return;
            }

            // Compares the target bearing with the azimuth and shows a side bubble when the user
            // faces at least 60 degrees away. Example: target 90 and azimuth -80 give 170, the
            // right bubble; target 10 and azimuth 100 give -90, the left bubble.
            int turnLeftRightState = 0;
            if (!Double.isNaN(targetHeading) && orientation != null) {
                double azimuth = java.lang.Math.toDegrees(orientation[0]);
                double delta = targetHeading - azimuth;
                if (delta > 180) {
                    delta -= 360;
                }
                if (delta <= -180) {
                    delta += 360;
                }

                if (delta >= 60) {
                    turnLeftRightState = 1;
                } else if (delta <= -60) {
                    turnLeftRightState = -1;
                }
            }

            if (turnLeftRightState == -1) {
                leftBubble.setVisibility(View.VISIBLE);
                leftNextStep.setVisibility(View.VISIBLE);
                rightBubble.setVisibility(View.GONE);
                rightNextStep.setVisibility(View.GONE);
            } else if (turnLeftRightState == 1) {
                leftBubble.setVisibility(View.GONE);
                leftNextStep.setVisibility(View.GONE);
                rightBubble.setVisibility(View.VISIBLE);
                rightNextStep.setVisibility(View.VISIBLE);
            } else {
                leftBubble.setVisibility(View.GONE);
                leftNextStep.setVisibility(View.GONE);
                rightBubble.setVisibility(View.GONE);
                rightNextStep.setVisibility(View.GONE);
            }

            if (orientation != null) {
                boolean portrait = phoneUpright;
                double pitch = java.lang.Math.toDegrees(orientation[1]);

                // Pitch of 60 degrees or less counts as upright; a higher pitch counts as not
                // upright only when no level change is in progress, so the hold-vertical hint does
                // not hide the level-change panel.
                if (pitch <= 60) {
                    portrait = true;
                } else if (pitch > 60 && levelChangeStartTime == -1) {
                    portrait = false;
                }

                if (portrait != phoneUpright) {
                    phoneUpright = portrait;
                    // Returning upright schedules a refresh so the arrows are placed again from
                    // the new pose; leaving upright shows the hint and hides the bubbles.
                    if (portrait) {
                        guideMessageLayout.setVisibility(View.INVISIBLE);
                        needsRefresh = true;
                    } else {
                        guideMessageLayout.setVisibility(View.VISIBLE);
                        guideMessageImage.setImageResource(R.drawable.cpn_ar_hold_phone_vertical_illustration);
                        guideMessageText.setText(resources.getString(R.string.cpn_ar_hold_phone_vertical));
                        targetHeading = Double.NaN;
                    }
                }
            }

            if (!phoneUpright) {
                scheduleUpdate();
                return;
            }

            // Make sure frame exists
            Frame frame = arSceneView.getArFrame();
            // Without a tracking camera no anchor can be made, so the run waits.
            if (frame == null || (frame != null && frame.getCamera().getTrackingState() != TrackingState.TRACKING)) {
                scheduleUpdate();
                return;
            }

            if (currentLocation == null) {
                scheduleUpdate();
                return;
            }

            // Location has changed, update navigation
            if (lastLocation == null
                    || currentLocation.level != lastLocation.level
                    || !currentLocation.zone.equals(lastLocation.zone)
                    || Math.abs(currentLocation.longitude - lastLocation.longitude) >= 1e-9
                    || Math.abs(currentLocation.latitude - lastLocation.latitude) >= 1e-9) {
                // Returns without scheduleUpdate. The chain continues through updateNavigation,
                // directly or after the path loads, or through the path callbacks when none
                // loads. Any branch that returns without scheduling and without such a callback
                // ends the loop.
                lastLocation = currentLocation;

                if (!pathRequested) {
                    // First run, request navigation path. The new path resets all progress, which
                    // serves a pending refresh; otherwise the refresh waits for a run below.
                    needsRefresh = false;
                    pathRequested = true;
                    requestPath();
                } else {
                    // Subsequent run, update navigation
                    updateNavigation();
                }
                return;
            }

            // Without movement only a pending refresh does work: it clears progress and placement,
            // then places the instructions from the current position.
            if (needsRefresh) {
                needsRefresh = false;
                nearestSegmentIndex = -1;
                nearestInstructionIndex = -1;
                reuseNodes = false;
                levelChangeInstruction = null;
                levelChangeTarget = null;
                targetHeading = Double.NaN;
                updateNavigation();
            } else {
                scheduleUpdate();
            }
        }

        /**
         * Request new path
         */
        private void requestPath() {
            // fetchPath runs on the io scheduler and the result returns to the main thread; no
            // scheduleUpdate is made here, so the chain continues only through onPathLoaded or
            // onPathError.
            Single.fromCallable(() -> fetchPath()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                            paths -> {
                                onPathLoaded(paths);
                            },
                            error -> {
                                onPathError(error);
                            });
        }

        /**
         * Fetch navigation path
         */
        private List fetchPath() {
            // Reads currentLocation when the background call runs, which may be later than the
            // request.
            return dataApi.getLocationToPoiPath(
                    currentLocation, destinationPoi, 10.0);
        }

        /**
         * Called when new path is available
         */
        private void onPathLoaded(List paths) {
            // No path clears the segments and starts over as on the first run, so the next run
            // requests the path again.
            if (paths == null) {
                segments = null;
                Log.e("ARNavigationFragment", "Path not found");
                pathRequested = false;
                lastLocation = null;
                scheduleUpdate();
                return;
            }
            // The new segments reset all progress, so updateNavigation matches the position from
            // the first segment.
            updateSegments(paths);

            updateNavigation();
        }

        /**
         * Called when there's an error fetching path
         */
        private void onPathError(Throwable error) {
            // Same recovery as for a missing route: the next run requests the route again.
            segments = null;
            Log.e("ARNavigationFragment", "Path not found");
            error.printStackTrace();
            pathRequested = false;
            lastLocation = null;
            scheduleUpdate();
        }

        /**
         * Refresh navigation status
         */
        private void updateNavigation() {
            // Requires segments and currentLocation to be set; each path out of this method either
            // reschedules, requests a route, or hands over to onBetweenSegmentReached, which does
            // one of those.
            Frame frame = arSceneView.getArFrame();
            if (frame == null
                    || (frame != null
                    && frame.getCamera().getTrackingState() != TrackingState.TRACKING)) {
                // No AR camera tracking, can't perform pose rotation
                scheduleUpdate();
                return;
            }

            // After a level change the run waits at least 4 seconds and until the altitude is
            // stable, so the old level's route is not matched while the user is moving between
            // floors.
            if (levelChangeStartTime != -1
                    && (!altitudeTracker.isStable()
                    || SystemClock.elapsedRealtime() - levelChangeStartTime
                    <= 4000)) {
                // Waiting for the user to go upstairs
                scheduleUpdate();
                return;
            }

            // Find current segment
            Point point = currentLocation.getTurfPoint();
            // The search starts at the last matched segment and only moves forward, so the user is
            // never matched to an earlier segment.
            int segmentStartIndex = nearestSegmentIndex == -1 ? 0 : nearestSegmentIndex;
            int currentSegmentIndex = -1;

            int segmentCount = segments.size();
            for (currentSegmentIndex = segmentStartIndex;
                 currentSegmentIndex < segmentCount;
                 currentSegmentIndex++) {
                PathSegment segment = segments.get(currentSegmentIndex);
                if (segment.level == currentLocation.level
                        && segment.zones.contains(currentLocation.zone)) {
                    break;
                }
            }

            // No remaining segment matches the level and zone. Near a change of three or more
            // levels going up, the user is allowed to be within 5 m of either end at an in-between
            // level before a new route is requested.
            if (currentSegmentIndex == segmentCount) {
                // Current position is off the navigation path
                boolean waitForLevelChange = false;
                // Let user finish level change
                if (levelChangeInstruction != null
                        && nearLevelChange
                        && levelChangeInstruction.level <= currentLocation.level
                        && levelChangeTarget.level >= currentLocation.level) {
                    double distance1 =
                            TurfMeasurement.distance(
                                    point,
                                    levelChangeInstruction.point,
                                    "meters");
                    double distance2 =
                            TurfMeasurement.distance(
                                    point,
                                    levelChangeTarget.point,
                                    "meters");
                    if (distance1 <= 5.0 || distance2 <= 5.0) {
                        waitForLevelChange = true;
                    }
                }

                if (waitForLevelChange) {
                    // Skip request new path if user is close to level change
                    scheduleUpdate();
                } else {
                    requestPath();
                }
                return;
            }

            // Between segments are passed without arrows; the level-change panel continues toward
            // the next target.
            if (segments.get(currentSegmentIndex).isBetween) {
                // Automatically change to next level when user is in-between level change
                onBetweenSegmentReached(currentSegmentIndex);
                return;
            }

            int nearestInstruction = -1;
            double minimumDistance = Double.NaN;
            double minimumAngle = Double.NaN;

            // The search restarts at the first instruction on entering a new segment, otherwise at
            // the last match, so instructions already passed are not chosen again.
            int instructionStartIndex = nearestInstructionIndex == -1 ? 0 : nearestInstructionIndex;
            if (currentSegmentIndex != nearestSegmentIndex) {
                // New segment
                instructionStartIndex = 0;
            }

            // Find nearest instruction in current segment
            PathSegment currentSegment = segments.get(currentSegmentIndex);
            List<NavigationInstruction> instructionList = currentSegment.instructions;
            NavigationInstruction lastInstruction =
                    instructionList.get(instructionList.size() - 1);

            // Within 8 m of the end of a segment that leads to a level change, the level change is
            // chosen directly.
            if (currentSegmentIndex < segmentCount - 1
                    && TurfMeasurement.distance(
                    point,
                    lastInstruction.point,
                    "meters") <= 8) {
                // Close enough to a level transition
                nearestInstruction =
                        currentSegment.instructions.size() - 1;
            } else {
                for (int j = instructionStartIndex;
                     j < currentSegment.instructions.size();
                     j++) {
                    double angleDelta = 0;

                    if (j + 1 < currentSegment.instructions.size()) {
                        double bearing1 =
                                TurfMeasurement.bearing(
                                        point,
                                        currentSegment.instructions
                                                .get(j)
                                                .point);
                        double bearing2 =
                                TurfMeasurement.bearing(
                                        currentSegment.instructions
                                                .get(j)
                                                .point,
                                        currentSegment.instructions
                                                .get(j + 1)
                                                .point);
                        // Compares the direction from the user to the instruction with the path's
                        // direction leaving it; the last instruction has no following point and
                        // keeps 0.
                        angleDelta = bearing1 - bearing2;
                        while (angleDelta <= -180) {
                            angleDelta += 360;
                        }
                        while (angleDelta > 180) {
                            angleDelta -= 360;
                        }
                    }

                    // Skip instructions that point back against the walking direction
                    if (Math.abs(angleDelta) >= 90) {
                        continue;
                    }

                    double distance =
                            TurfMeasurement.distance(
                                    point,
                                    currentSegment.instructions.get(j).point,
                                    "meters");

                    // Do not let it snap too soon
                    if (distance < 1) {
                        continue;
                    }

                    // Do not let it snap too far away
                    if (distance > 8.5) {
                        continue;
                    }

                    // The closest qualifying instruction wins, with ties going to the smaller
                    // angle. Example: points 3 m away at 20 degrees and 7 m away at 5 degrees give
                    // the 3 m one; a point 0.5 m away is skipped in favour of the next.
                    if (nearestInstruction == -1
                            || (nearestInstruction != -1 && distance < minimumDistance)
                            || (nearestInstruction != -1
                            && distance == minimumDistance
                            && Math.abs(angleDelta) < minimumAngle)) {
                        nearestInstruction = j;
                        minimumDistance = distance;
                        minimumAngle = Math.abs(angleDelta);
                    }
                }
            }

            // Nothing within range ahead means the user has left the route or passed its end, so a
            // new route is requested.
            if (nearestInstruction == -1) {
                // Too far away from any instruction or already passed the last instruction
                requestPath();
                return;
            }

            Node instructionNode = null;

            if (currentSegmentIndex != nearestSegmentIndex) {
                // New segment, set up anchor nodes
                clearAnchors();

                NavigationInstruction nextInstruction =
                        instructionList.get(nearestInstruction);

                if (nextInstruction.maneuver == Maneuver.ChangeLevel) {
                    // Level Change segment found, hide instructions, show level change UI
                    levelChangeInstruction = nextInstruction;

                    int nextSegmentIndex = currentSegmentIndex + 1;
                    int followingSegmentIndex = nextSegmentIndex;
                    // Skips between segments to find the segment where the level change ends;
                    // levelChangeTarget is that segment's first instruction.
                    while (nextSegmentIndex < segmentCount) {
                        if (segments.get(nextSegmentIndex).isBetween) {
                            nextSegmentIndex++;
                        } else {
                            break;
                        }
                    }
                    levelChangeTarget = segments.get(nextSegmentIndex).instructions.get(0);
                    // nearLevelChange holds only when no between segment was skipped and the rise
                    // is three levels or more.
                    nearLevelChange = nextSegmentIndex == followingSegmentIndex && levelChangeTarget.level - levelChangeInstruction.level >= 3;
                    showLevelChange(nextInstruction);
                } else {
                    // Normal segment found, hide level change UI, show instructions
                    levelChangeStartTime = -1;
                    changeLevelLayout.setVisibility(View.GONE);
                    levelChangeInstruction = null;
                    levelChangeTarget = null;

                    instructionNode = createAnchorNode(frame);

                    // The arrow is at least 1.5 m ahead. The offset puts bearing 0 along negative
                    // local z and bearing 90 along positive local x. Example: distance 4 and
                    // bearing 90 give x 4 and z 0.
                    double distance = Math.max(1.5, TurfMeasurement.distance(point, nextInstruction.point, "meters"));

                    double angle = java.lang.Math.toRadians(nextInstruction.bearing);
                    double x = -distance * Math.cos(angle);
                    double y = distance * Math.sin(angle);

                    // The turn bubbles now compare the azimuth with this instruction's bearing.
                    targetHeading = nextInstruction.bearing;

                    placeInstruction(nextInstruction, y, x, instructionNode);

                    // The following instruction goes 5 m further along its own bearing, the
                    // spacing buildSegment samples at; a following level change is left to the
                    // panel.
                    if (nearestInstruction + 1 < instructionList.size()) {
                        NavigationInstruction nextNextInstruction =
                                instructionList.get(nearestInstruction + 1);
                        if (nextNextInstruction.maneuver != Maneuver.ChangeLevel) {
                            angle = java.lang.Math.toRadians(nextNextInstruction.bearing);
                            x -= 5 * Math.cos(angle);
                            y += 5 * Math.sin(angle);
                            placeInstruction(nextNextInstruction, y, x, instructionNode);
                        }
                    }
                }
            } else {
                // Same segment
                if (nearestInstruction != nearestInstructionIndex) {
                    // Moved to a new instruction
                    NavigationInstruction nextInstruction =
                            instructionList.get(nearestInstruction);
                    if (nextInstruction.maneuver == Maneuver.ChangeLevel) {
                        // Level Change segment found, hide instructions, show level change UI
                        clearAnchors();
                        levelChangeInstruction = nextInstruction;

                        int nextSegmentIndex = currentSegmentIndex + 1;
                        int followingSegmentIndex = nextSegmentIndex;
                        while (nextSegmentIndex < segmentCount) {
                            if (segments.get(nextSegmentIndex).isBetween) {
                                nextSegmentIndex++;
                            } else {
                                break;
                            }
                        }
                        levelChangeTarget =
                                segments.get(nextSegmentIndex).instructions.get(0);
                        nearLevelChange = nextSegmentIndex == followingSegmentIndex && levelChangeTarget.level - levelChangeInstruction.level >= 3;
                        showLevelChange(nextInstruction);
                    } else {
                        // Normal segment found, hide level change UI, show instructions
                        levelChangeStartTime = -1;
                        changeLevelLayout.setVisibility(View.GONE);
                        levelChangeInstruction = null;
                        levelChangeTarget = null;

                        // If the pair nodes are reusable
                        boolean reusable =
                                nearestInstruction == nearestInstructionIndex + 1
                                        && !reuseNodes;

                        double distance = Math.max(1.5, TurfMeasurement.distance(point, nextInstruction.point, "meters"));
                        double angle = java.lang.Math.toRadians(nextInstruction.bearing);
                        double x = -distance * Math.cos(angle);
                        double y = distance * Math.sin(angle);

                        if (reusable) {
                            // Reuse the pair
                            instructionNode = createAnchorNode(frame);
                        } else {
                            // Recreate the pair
                            clearAnchors();
                            instructionNode = createAnchorNode(frame);

                            targetHeading = nextInstruction.bearing;
                            placeInstruction(nextInstruction, y, x, instructionNode);
                        }

                        if (nearestInstruction + 1 < instructionList.size()) {
                            NavigationInstruction nextNextInstruction =
                                    instructionList.get(nearestInstruction + 1);
                            if (nextNextInstruction.maneuver
                                    != Maneuver.ChangeLevel) {
                                // Place a few steps farther when the existing pair is reused
                                double distance1 = reusable ? 7.5 : 5;
                                angle = java.lang.Math.toRadians(nextNextInstruction.bearing);
                                x -= distance1 * Math.cos(angle);
                                y += distance1 * Math.sin(angle);
                                placeInstruction(nextNextInstruction, y, x, instructionNode);
                            }
                        }
                        reuseNodes = reusable;
                    }
                }
            }

            // The indices are stored and the listener called on every completed match, even when
            // neither index changed.
            nearestSegmentIndex = currentSegmentIndex;
            nearestInstructionIndex = nearestInstruction;

            if (parameterListener != null) {
                parameterListener.onNearestAlarmIndexChange(nearestSegmentIndex, nearestInstructionIndex);
            }

            scheduleUpdate();
        }

        /**
         * Handle a segment lying between two level changes
         */
        private void onBetweenSegmentReached(int index) {
            // Hides the side bubbles while the user moves between levels.
            targetHeading = Double.NaN;
            PathSegment pathSegment = segments.get(index);

            Point currentPoint = currentLocation.getTurfPoint();
            Point firstPoint = pathSegment.instructions.get(0).point;
            Point secondPoint = pathSegment.instructions.get(1).point;
            double firstDistance = TurfMeasurement.distance(currentPoint, firstPoint, "meters");
            double secondDistance = TurfMeasurement.distance(currentPoint, secondPoint, "meters");

            // The sum of distances to both ends of the between segment must stay within 30 m,
            // otherwise a new route is requested. Example: 10 m and 25 m give 35 m, so the route
            // is fetched again.
            if (firstDistance + secondDistance > 30) {
                // Too far away, fetch the path again
                requestPath();
                return;
            }

            clearAnchors();
            // Index 1 is the end instruction, which carries the target level, zone and following
            // turn.
            showLevelChange(pathSegment.instructions.get(1));
            scheduleUpdate();
        }

        /**
         * Schedule next update after the given delay
         */
        private void scheduleUpdate() {
            // Posted on the scene view's handler; onPause removes it with removeCallbacks.
            arSceneView.postDelayed(this, 300);
        }
    }

    /**
     * Registered in onResume and removed in onPause; only location updates are used, and they
     * become currentLocation for the updater.
     */
    private final LocationEngine.EngineCallback engineCallback =
            new LocationEngine.EngineCallback() {
                @Override
                public void onLocationUpdated(VenueLocation location) {
                    currentLocation = location;
                }

                @Override
                public void onInitializationDone(boolean ok) {
                }

                @Override
                public void onResetWiFiNeeded() {
                }
            };

    /**
     * Navigation instruction
     */
    class NavigationInstruction {
        /**
         * maneuver is what to do at this point; secondaryManeuver is the action that follows,
         * announced in advance.
         */
        public Maneuver maneuver;
        /**
         * Bearing in degrees from this point to the next location; 0 for the last instruction of a
         * segment, and for a level change it is the departure direction on the next level.
         */
        public double bearingToNext;
        /**
         * Bearing in degrees from the previous location to this point, used to place the arrow and
         * as the target heading.
         */
        public double bearing;
        public int level;
        /**
         * targetLevel and targetZone are set only on level-change instructions and on the
         * instruction before them.
         */
        public int targetLevel;
        public String zone;
        public String targetZone;
        public Point point;
        /**
         * For the first instruction of a segment this is the segment's starting point, which the
         * between checks use as the segment's beginning.
         */
        public Point previousPoint;
        public Maneuver secondaryManeuver;
    }

    /**
     * Path segment of one level
     */
    class PathSegment {
        /**
         * Every path in a segment is on this level.
         */
        public int level;
        /**
         * Holds one instruction per inner sampled point plus a final one, or exactly two
         * LevelInBetween instructions in a fixed-size list for a between segment.
         */
        public List<NavigationInstruction> instructions;
        /**
         * Zones of the segment's paths in route order, duplicates included; the first and last
         * serve as the segment's entry and exit zones.
         */
        public List<String> zones;
        /**
         * Marks a short segment lying between two level changes, which the updater passes without
         * showing arrows.
         */
        public boolean isBetween;
    }

    /**
     * Possible navigation maneuvers
     */
    enum Maneuver {
        Forward,
        ForwardLeft,
        ForwardRight,
        /**
         * TurnLeft and TurnRight are set by buildSegment when a single bearing change exceeds 45
         * degrees and can also appear as secondary maneuvers.
         */
        TurnLeft,
        TurnRight,
        /**
         * The U-turns are only assigned as secondary maneuvers of a level change, when the turn
         * after it exceeds 133 degrees.
         */
        LeftUTurn,
        RightUTurn,
        /**
         * Set on the end instruction of every segment but the last, and as a secondary maneuver on
         * the instruction before it.
         */
        ChangeLevel,
        Destination,
        /**
         * Used only inside between segments, for their beginning and end.
         */
        LevelInBetween
    }
}
