/*
 * Callback that receives, per site name, the top-scoring heatmap points after each estimator
 * update.
 */
package app.magnetic;

import app.common.GeoPoint;

import java.util.List;
import java.util.Map;

public interface ResultListener {

	void onLocationsReady(Map<String, List<GeoPoint>> locations);
}
