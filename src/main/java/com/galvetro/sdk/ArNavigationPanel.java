/*
 * Runs the AR part of the navigation screen. It checks ARCore availability and shows an open-AR
 * button when AR is supported. A click during navigation moves a guideline and places an
 * ArNavigationFragment in framelayout_ar. That fragment reports path segments and the nearest
 * instruction through parameterListener; when the visualize-on-map resource is set, these become
 * points, bearing lines and labels in one GeoJSON source, drawn by three layers filtered per
 * level. Calls go in order: constructor, setColors to bind views and start the check, initialize
 * for the click, then onLayersAdded before any map callback.
 */
package com.galvetro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentTransaction;

import com.galvetro.sdk.data.db.realm.Level;
import com.google.ar.core.ArCoreApk;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class to model the ar panel state.
 */
class ArNavigationPanel extends BasePanel {
    private Guideline divideGuideline;
    private Button openArButton;
    private TextView destinationLabel;
    private TextView destinationName;

    //-1=NotChecked, 0=NotAvailable, 1=Available
    private int arAvailability = -1;
    /**
     * checkArAvailability does nothing until setColors has looked up the views and set this.
     */
    private boolean bound = false;
    /**
     * True from a click that opens the AR fragment until reset; both reset and a second open are
     * guarded by it.
     */
    private boolean arActive = false;
    private ArNavigationFragment arFragment = null;
    private int textColor;
    private int backgroundColor;
    /**
     * Read from an integer resource in setColors and used by hasArrived only while AR is open.
     */
    private float reachThresholdMeters;
    /**
     * Fixed at construction; when false each map-drawing method returns early and the
     * visualization source and layers are never created.
     */
    private boolean visualizeOnMap;

    private final com.galvetro.sdk.ArNavigationFragment.ParameterListener parameterListener = new ArNavigationFragment.ParameterListener() {
        // Shared by both callbacks: onNearestAlarmIndexChange marks the features built by the
        // latest onNewAlarmCollection.
        private ArrayList<Feature> features = new ArrayList<>();

        @Override
        public void onNewAlarmCollection(List<ArNavigationFragment.PathSegment> alarmCollections) {
            if (!visualizeOnMap) {
                return;
            }

            // Each call replaces the whole drawing. Every instruction adds three features (its
            // point, an incoming bearing line and an outgoing one), all tagged with the same level
            // and index pair.
            features.clear();

            int collectionIndex = 0;
            for (ArNavigationFragment.PathSegment collection: alarmCollections) {
                int alarmIndex = 0;
                for (ArNavigationFragment.NavigationInstruction path: collection.instructions) {
                    //Feature for position
                    Feature positionFeature = Feature.fromGeometry(path.point);
                    positionFeature.addStringProperty("type", "alarm");
                    positionFeature.addNumberProperty("level", path.level);
                    positionFeature.addStringProperty("instruction", path.maneuver.name());
                    // collectionIndex is the segment's position in the list and alarmIndex the
                    // instruction's position within it; together they identify one instruction for
                    // onNearestAlarmIndexChange.
                    positionFeature.addNumberProperty("collectionIndex", collectionIndex);
                    positionFeature.addNumberProperty("alarmIndex", alarmIndex);
                    features.add(positionFeature);

                    //Feature for bearing away from point
                    Point pointBearingFromPosition = offsetPoint(path.point, 1.5, path.bearing + 180);
                    LineString bearingFromLine = LineString.fromLngLats(Arrays.asList(pointBearingFromPosition, path.point));
                    Feature bearingFromFeature = Feature.fromGeometry(bearingFromLine);
                    bearingFromFeature.addStringProperty("type", "bearing");
                    bearingFromFeature.addNumberProperty("level", path.level);
                    bearingFromFeature.addBooleanProperty("isBearingFrom", true);
                    bearingFromFeature.addNumberProperty("collectionIndex", collectionIndex);
                    bearingFromFeature.addNumberProperty("alarmIndex", alarmIndex);
                    features.add(bearingFromFeature);

                    //Feature for bearing towards next point
                    Point pointBearingToNext = offsetPoint(path.point, 2.0, path.bearingToNext);
                    LineString bearingToLine = LineString.fromLngLats(Arrays.asList(path.point, pointBearingToNext));
                    Feature bearingToFeature = Feature.fromGeometry(bearingToLine);
                    bearingToFeature.addStringProperty("type", "bearing");
                    bearingToFeature.addNumberProperty("level", path.level);
                    bearingToFeature.addBooleanProperty("isBearingFrom", false);
                    bearingToFeature.addNumberProperty("collectionIndex", collectionIndex);
                    bearingToFeature.addNumberProperty("alarmIndex", alarmIndex);
                    features.add(bearingToFeature);

                    alarmIndex++;
                }
                collectionIndex++;
            }
            // This source only exists if onLayersAdded ran. Both are skipped together when
            // visualizeOnMap is false.
            GeoJsonSource source = (GeoJsonSource) fragment.getMapStyle().getSource("ar-alarm-visualization-source");
            source.setGeoJson(FeatureCollection.fromFeatures(features));
        }

        @Override
        public void onNearestAlarmIndexChange(int collectionIndex, int alarmIndex) {
            if (!visualizeOnMap) {
                return;
            }

            // Marks the point and both bearing lines of the matching instruction as nearest and
            // all other features as not; the position and instruction layers colour on this flag.
            for (Feature feature: features) {
                int featureCollectionIndex = feature.getNumberProperty("collectionIndex").intValue();
                int featureAlarmIndex = feature.getNumberProperty("alarmIndex").intValue();

                if (featureCollectionIndex == collectionIndex &&
                        featureAlarmIndex == alarmIndex) {
                    feature.addBooleanProperty("isNearest", true);
                } else {
                    feature.addBooleanProperty("isNearest", false);
                }
                GeoJsonSource source = (GeoJsonSource) fragment.getMapStyle().getSource("ar-alarm-visualization-source");
                source.setGeoJson(FeatureCollection.fromFeatures(features));
            }
        }
    };

    /**
     * Moves a point metersOffset along a constant compass bearing on a sphere of radius 6371009 m.
     * Latitude changes by the angular distance times cos(bearing), and longitude by the angular
     * distance times sin(bearing) divided by a Mercator stretch factor. For 1.5 m the angular
     * distance is about 2.35e-7 radians, roughly 1.35e-5 degrees.
     */
    private Point offsetPoint(Point point, double metersOffset, double bearing) {
        double earthRadiusAtEquator = 6371009;
        double angularDistance = metersOffset / earthRadiusAtEquator;

        double lon1 = Math.toRadians(point.longitude());
        double lat1 = Math.toRadians(point.latitude());
        double bearingRad = Math.toRadians(bearing);

        double lat2 = lat1 + angularDistance * Math.cos(bearingRad);

        // Reflect the latitude back when it passes over a pole
        final double lat2Temp = Math.abs(lat2) > Math.PI / 2
                ? (lat2 > 0 ? Math.PI - lat2 : -Math.PI - lat2)
                : lat2;

        final double mercatorStretch =
                Math.log(Math.tan(lat2Temp / 2 + Math.PI / 4) / Math.tan(lat1 / 2 + Math.PI / 4));

        final double angularDistanceStretch =
                Math.abs(mercatorStretch) > 1e-11 ? (angularDistance * Math.cos(bearingRad)) / mercatorStretch : Math.cos(lat1);

        double lon2 = lon1 + angularDistance * Math.sin(bearingRad) / angularDistanceStretch;

        double lon2Deg = Math.toDegrees(lon2);
        double latDeg = Math.toDegrees(lat2Temp);

        // Wraps longitude into -180 to 180: 181 becomes (721 % 360) - 180 = -179, and -181 becomes
        // (359 % 360) - 180 = 179.
        double lonWrapped = ((lon2Deg + 540) % 360) - 180;

        return Point.fromLngLat(lonWrapped, latDeg);
    }


    /**
     * These colours are defaults until setColors replaces them; visualizeOnMap is read once here.
     */
    ArNavigationPanel(CustomMapFragment fragment, View view) {
        super(fragment, view);
        textColor = fragment.getResources().getColor(R.color.cpn_default_view_text_color);
        backgroundColor = fragment.getResources().getColor(R.color.cpn_default_view_background);
        visualizeOnMap = fragment.getResources().getBoolean(R.bool.cpn_ar_visualize_param_on_map);
    }

    /**
     * Does nothing when no AR fragment is shown. Setting the guideline to 0 gives the space back
     * to the map; divideGuideline must already be set by setColors.
     */
    private void removeArFragment() {
        if (arFragment == null) {
            return;
        }

        FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
        transaction.remove(arFragment);
        transaction.commit();

        divideGuideline.setGuidelineBegin(0);

        arFragment = null;
    }

    private void onArRequestClosed() {
        reset();
    }

    /**
     * Moves the divider guideline to a pixel size from resources so the AR frame gets space. It
     * then replaces whatever framelayout_ar holds with a new ArNavigationFragment for the current
     * destination.
     */
    private void showArFragment() {
        ConstraintLayout constraintLayout = (ConstraintLayout) fragment.getView();
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        int constraintEndDp = fragment.getResources().getDimensionPixelSize(R.dimen.cpn_ar_divider_constraint_end);
        constraintSet.setGuidelineBegin(R.id.guidelineDivideArAndMap, constraintEndDp);
        constraintSet.applyTo(constraintLayout);

        //Start showing ar view
        arFragment = new ArNavigationFragment(fragment.navigationDestination, textColor, backgroundColor);
        FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout_ar, arFragment, "com.galvetro.fragmentar");
        transaction.commit();
        // Closing from the AR view runs reset, the same teardown an outside caller uses.
        arFragment.setOnRequestClosingListener(() -> {
            onArRequestClosed();
        });
        arFragment.setParameterListener(parameterListener);
    }

    /**
     * Call after setColors, which looks up openArButton.
     */
    void initialize() {
        openArButton.setOnClickListener(v -> onOpenArClicked(v));
    }

    /**
     * Must run before any listener callback, onLevelChanged or reset, which all look these
     * ids up. The layer id navigation-instruction-layer must already be in the style.
     */
    void onLayersAdded() {
        if (!visualizeOnMap) {
            return;
        }

        Style style = fragment.getMapStyle();
        // Starts empty; onNewAlarmCollection fills it and reset empties it again.
        GeoJsonSource source = new GeoJsonSource("ar-alarm-visualization-source", FeatureCollection.fromFeatures(new Feature[]{}));
        style.addSource(source);

        //Alarm direction bearings
        LineLayer alarmBearingLayer = new LineLayer("ar-alarm-bearing-layer", "ar-alarm-visualization-source");
        // Each layer goes directly below navigation-instruction-layer, so later ones stack above
        // earlier ones: bearing lines at the bottom, then position circles, then labels, all under
        // the navigation instructions.
        style.addLayerBelow(alarmBearingLayer, "navigation-instruction-layer");

        // Incoming bearing lines (isBearingFrom true) are blue and outgoing ones are red.
        Expression expr = Expression.switchCase(
                Expression.eq(Expression.get("isBearingFrom"), Expression.literal(true)),
                Expression.color(Color.BLUE),
                Expression.color(Color.RED)
        );

        alarmBearingLayer.withProperties(
                PropertyFactory.lineColor(expr),
                PropertyFactory.lineWidth(5f)
        );

        //Alarm position
        CircleLayer alarmPositionLayer = new CircleLayer("ar-alarm-position-layer", "ar-alarm-visualization-source");
        style.addLayerBelow(alarmPositionLayer, "navigation-instruction-layer");

        // The nearest instruction's point is blue; the rest are red.
        Expression expr2 = Expression.switchCase(
                Expression.bool(new Expression[]{Expression.get("isNearest")}),
                Expression.color(Color.BLUE),
                Expression.color(Color.RED)
        );
        alarmPositionLayer.withProperties(PropertyFactory.circleColor(expr2),
                PropertyFactory.circleRadius(10f)
        );

        //Instruction for alarm
        SymbolLayer instructionLayer = new SymbolLayer(
                "ar-alarm-instruction-layer",
                "ar-alarm-visualization-source");
        style.addLayerBelow(instructionLayer, "navigation-instruction-layer");

        Expression textField = Expression.get("instruction");

        Expression expr3 = Expression.switchCase(
                Expression.bool(new Expression[]{Expression.get("isNearest")}),
                Expression.color(Color.BLUE),
                Expression.color(Color.RED)
        );

        // Each label shows the maneuver name stored in the instruction property, coloured like the
        // circles.
        instructionLayer.withProperties(
                PropertyFactory.textField(textField),
                PropertyFactory.textColor(expr3),
                PropertyFactory.circleRadius(10f)
        );
    }

    /**
     * Fills the bottom band with the localized destination label and "name - level (distance m)".
     * The level is found by zone code, then level number, and the distance is rounded to whole
     * metres, so 12.6 shows as 13m.
     */
    void refresh() {
        Context context = fragment.getContext();
        Resources res = LocaleHelper.getResources(context);
        destinationLabel.setText(res.getText(R.string.cpn_navigation_destination_label));
        Level destinationLevel = fragment.levelsByZoneAndNumber.get(fragment.navigationDestination.getZoneCode()).get(fragment.navigationDestination.getLevel());
        destinationName.setText(String.format("%s - %s (%dm)",
                LocaleHelper.getName(context, fragment.navigationDestination.getName()), LocaleHelper.getName(context, destinationLevel.getName()),
                Math.round(fragment.navigationDistance)));
    }

    /**
     * Counts each retry, so with the cap in checkArAvailability at most 20 checks run, 200 ms
     * apart.
     */
    private void retryAvailabilityCheck(int attempts) {
        checkArAvailability(attempts + 1);
    }

    /**
     * Besides storing the colours, this binds the views and sets bound before checking
     * availability, since checkArAvailability does nothing while unbound. A result from an earlier
     * check is reused. Otherwise the check starts at attempt 0, with the button hidden until it
     * reports support.
     */
    void setColors(int textColor, int backgroundColor) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;

        this.reachThresholdMeters = fragment.getResources().getInteger(R.integer.cpn_ar_reach_destination_threshold_meter);

        openArButton = view.findViewById(R.id.btnOpenAr);
        openArButton.setVisibility(View.GONE);
        bound = true;

        //If checked, apply result
        if (arAvailability == 1) {
            openArButton.setVisibility(View.VISIBLE);
        } else if (arAvailability == 0) {
            openArButton.setVisibility(View.GONE);
        } else {
            checkArAvailability(0);
        }

        divideGuideline = view.findViewById(R.id.guidelineDivideArAndMap);
        destinationLabel = view.findViewById(R.id.txtNavigationToBottomBand);
        destinationName = view.findViewById(R.id.txtNavigationTxtDestinationNameBottomBand);
        destinationLabel.setVisibility(View.GONE);
        destinationName.setVisibility(View.GONE);

        openArButton.getBackground().setTint(backgroundColor);
        openArButton.setTextColor(textColor);

    }

    /**
     * Sets the same flag setColors sets. False makes a pending availability retry stop at its next
     * run, and a later setColors restarts the check if no result was reached.
     */
    void setActive(boolean bound) {
        this.bound = bound;
    }

    private void onOpenArClicked(View v) {
        // Clicks are ignored unless AR is available, a current-location navigation exists,
        // navigation is ongoing and AR is not already open.
        if (arAvailability != 1) {
            return;
        }

        if (fragment.getOngoingNavigationFromCurrentLocationInfo() == null) {
            return;
        }

        if (fragment.isNavigationOngoing()) {
            if (!arActive) {
                fragment.navigationTopBand.setVisibility(View.GONE);
                destinationLabel.setVisibility(View.VISIBLE);
                destinationName.setVisibility(View.VISIBLE);
                // INVISIBLE hides the button but keeps its layout space, unlike GONE.
                openArButton.setVisibility(View.INVISIBLE);

                showArFragment();
                // Paired with resetAdaptiveScanRate in reset.
                SDK.getInstance().getLocationEngine().boostScanRate();

                arActive = true;
            }
        }
    }

    /**
     * Does nothing unless visualizeOnMap. Each layer is filtered on the level and type properties
     * set in onNewAlarmCollection.
     */
    void onLevelChanged(Integer level) {
        if (!visualizeOnMap) {
            return;
        }
        Style style = fragment.getMapStyle();
        // The bearing layer shows only bearing lines of the given level; the position and
        // instruction layers show the other features of that level. With level 2, features tagged
        // level 1 are hidden on all three.
        Expression filterBearingLayer = Expression.all(new Expression[]{
                Expression.eq(
                        Expression.get("level"),
                        Expression.literal(level)),
                Expression.eq(
                        Expression.get("type"),
                        Expression.literal("bearing")
                )
        });
        LineLayer alarmBearingLayer = (LineLayer)style.getLayer("ar-alarm-bearing-layer");
        alarmBearingLayer.setFilter(filterBearingLayer);

        Expression filterPositionLayer = Expression.all(new Expression[]{
                Expression.eq(Expression.get("level"), Expression.literal(level)),
                Expression.neq(Expression.get("type"), Expression.literal("bearing"))
        });
        CircleLayer alarmPositionLayer = (CircleLayer)style.getLayer("ar-alarm-position-layer");
        alarmPositionLayer.setFilter(filterPositionLayer);

        Expression filterInstructionLayer = Expression.all(new Expression[]{
                Expression.eq(Expression.get("level"), Expression.literal(level)),
                Expression.neq(Expression.get("type"), Expression.literal("bearing"))
        });
        SymbolLayer instructionLayer = (SymbolLayer)style.getLayer("ar-alarm-instruction-layer");
        instructionLayer.setFilter(filterInstructionLayer);
    }

    void reset() {
        // Does nothing unless AR is available and currently open.
        if (arAvailability != 1) {
            return;
        }

        if (arActive) {
            // The top band and destination labels are swapped back only while navigation continues
            // with the banner enabled; otherwise they stay as they are.
            if (fragment.isNavigationOngoing() &&
                    fragment.navigationBannerEnabled) {
                fragment.navigationTopBand.setVisibility(View.VISIBLE);
                destinationLabel.setVisibility(View.GONE);
                destinationName.setVisibility(View.GONE);
            }
            openArButton.setVisibility(View.VISIBLE);

            removeArFragment();
            SDK.getInstance().getLocationEngine().resetAdaptiveScanRate();

            if (visualizeOnMap) {
                GeoJsonSource source = (GeoJsonSource) fragment.getMapStyle().getSource("ar-alarm-visualization-source");
                // Empties the source so the alarm drawings leave the map with the AR view.
                source.setGeoJson(FeatureCollection.fromFeatures(new Feature[] {}));
            }

            arActive = false;
        }
    }

    /**
     * Uses the AR threshold while AR is open and the fragment's threshold otherwise. Both
     * comparisons include equality, so with a threshold of 3 a distance of exactly 3.0 counts as
     * arrived.
     */
    boolean hasArrived(double distanceToDestination) {
        if (arActive) {
            if (distanceToDestination <= reachThresholdMeters) {
                return true;
            }
        }
        else if (distanceToDestination <= fragment.reachDestinationThreshold) {
            return true;
        }

        return false;
    }

    /**
     * Queries ARCore and records the result in arAvailability, showing or hiding the button to
     * match.
     */
    private void checkArAvailability(int attempts) {
        // Panel is not bound to its views yet.
        if (!bound) {
            return;
        }

        // Give up after 20 attempts to not retry indefinitely.
        if (attempts == 20) {
            return;
        }

        // Below Android N, AR is treated as unavailable without asking ARCore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ArCoreApk.Availability availability =
                    ArCoreApk.getInstance().checkAvailability(fragment.getContext());
            if (availability.isTransient()) {
                // Re-query at 5Hz while we check for compatibility.
                new Handler()
                        .postDelayed(
                                new Runnable() {
                                    public void run() {
                                        // Runs 200 ms later on the looper of the thread that made
                                        // the check, because the no-argument Handler binds to that
                                        // thread's looper.
                                        retryAvailabilityCheck(attempts);
                                    }
                                },
                                200);
                return;
            }

            // Once a result is neither transient nor supported, AR stays marked unavailable:
            // setColors reuses the 0 and no further check runs.
            if (availability.isSupported()) {
                arAvailability = 1;
                openArButton.setVisibility(View.VISIBLE);
            } else {
                arAvailability = 0;
                openArButton.setVisibility(View.GONE);
            }
        } else {
            arAvailability = 0;
            openArButton.setVisibility(View.GONE);
        }
    }
}
