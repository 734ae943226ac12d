/*
 * A position as x, y, z plus a GeoPoint. The coordinates start as NaN, and the constructor
 * overwrites all of them.
 */
package app.wifi.model;

import app.common.GeoPoint;

public class PositionFix {

	public float posX = Float.NaN;
	public float posY = Float.NaN;
	public float posZ = Float.NaN;

	public GeoPoint point = null;

	public PositionFix(float x, float y, float z, GeoPoint point) {
		this.posX = x;
		this.posY = y;
		this.posZ = z;
		this.point = point;
	}
}
