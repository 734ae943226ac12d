package com.galvetro.sdk;

import com.mapbox.geojson.Point;

import java.util.List;

/**
 * One animated navigation line: its points one meter apart, the index of the next point to draw,
 * and the trail drawn so far.
 */
class AnimatedLine {
    List<Point> points;
    int position;
    List<Point> trail;
}
