/*
 * Holds two sets of polygons per floor, read from files whose names AppConfig.ConstraintLoader
 * supplies, and uses them to keep positions on allowed areas. loadPaths fills primaryPaths from
 * the out-constraint files and secondaryPaths from the in-constraint files. It must run after the
 * floor names are loaded, and the query methods expect both maps to hold the floor asked about.
 * snapToPath and isOffPath test containment with GeometryUtils, and projectOntoPaths moves a point
 * onto the nearest polygon edge.
 */
package app.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PathMap {
	/**
	 * Both maps are static state shared by all callers and keyed by floor name. Each value is a
	 * list of polygons, and each polygon is an ordered list of vertices.
	 */
	public static Map<String, List<List<GeoPoint>>> primaryPaths;
	public static Map<String, List<List<GeoPoint>>> secondaryPaths;
	
	static {
		primaryPaths = new HashMap<String, List<List<GeoPoint>>>();
		secondaryPaths = new HashMap<String, List<List<GeoPoint>>>();
	}
	
	/**
	 * Each file line is "x y", separated by a single space. A file with a bad line, or one that
	 * can't be read, is skipped; the other files and every floor still load.
	 */
	public static void loadPaths() {
		// load paths
		try {
			// A floor with no file list still gets an empty polygon list, so lookups for known
			// floors find a list.
			for(String floor : AppConfig.siteNames) {
				List<List<GeoPoint>> currFloor = new ArrayList<List<GeoPoint>>();
				List<String> fnames = AppConfig.ConstraintLoader.loadOutConstraintPaths(floor);
				if(fnames != null) {
					for(String fname : fnames) {
						try {
							List<GeoPoint> polygons = new ArrayList<GeoPoint>();
							LineFileReader reader = new LineFileReader(fname,LineFileReader.AccessMode.read);
							List<String> lines = reader.readLines();

							for(String line : lines) {
								// For the line "12.5 30" this gives the vertex (12.5, 30). A line
								// without a second field throws, and that whole file is dropped.
								String[] coords = line.split(" ");
								GeoPoint point = new GeoPoint(Double.parseDouble(coords[0]),Double.parseDouble(coords[1]));
								polygons.add(point);
							}

							currFloor.add(polygons);
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				primaryPaths.put(floor,currFloor);
			}

			for(String floor : AppConfig.siteNames) {
				List<List<GeoPoint>> currFloor = new ArrayList<List<GeoPoint>>();
				List<String> fnames = AppConfig.ConstraintLoader.loadInConstraintPaths(floor);
				if(fnames != null) {
					for(String fname : fnames) {
						try {
							List<GeoPoint> polygons = new ArrayList<GeoPoint>();
							LineFileReader reader = new LineFileReader(fname,LineFileReader.AccessMode.read);
							List<String> lines = reader.readLines();

							for(String line : lines) {
								String[] coords = line.split(" ");
								GeoPoint point = new GeoPoint(Double.parseDouble(coords[0]),Double.parseDouble(coords[1]));
								polygons.add(point);
							}

							currFloor.add(polygons);
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				secondaryPaths.put(floor,currFloor);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	// snap the localized position to one of the restricted areas
	public static GeoPoint snapToPath(GeoPoint currPos) {

		// The floor is taken from the point's name, so currPos must carry the name of a loaded
		// floor.
		String floor = currPos.getName();
		List<List<GeoPoint>> allPaths = primaryPaths.get(floor);
		List<List<GeoPoint>> possiblePaths = secondaryPaths.get(floor);
		List<List<GeoPoint>> validPaths = new LinkedList<>();
		// Only the first secondary polygon that contains the point is kept as a target.
		for(List<GeoPoint> path : possiblePaths){
			if(GeometryUtils.isInsidePolygon(path, currPos)){
				validPaths.add(path);
				break;
			}
		}

		// With no secondary match, a point already inside any primary polygon is returned
		// unchanged. Otherwise it is projected onto the edges of all primary polygons.
		if(validPaths.size() == 0) {
			boolean hasResult = false;
			for(List<GeoPoint> path : allPaths) {
				if(GeometryUtils.isInsidePolygon(path, currPos)) {
					hasResult = true;
					break;
				}
			}

			if(hasResult){
				return currPos;
			}

			validPaths.addAll(allPaths);
		}

		return projectOntoPaths(currPos, validPaths);
	}

	public static GeoPoint projectOntoPaths(GeoPoint p, List<List<GeoPoint>> paths) {
		GeoPoint result = new GeoPoint();
		double dist = Double.MAX_VALUE;

		for(List<GeoPoint> poly : paths) {
			// The modulo pairs the last vertex with the first, so the closing edge is tested too.
			for(int k=0;k<poly.size();k++) {
				GeoPoint v = poly.get(k % poly.size()); // starting point of the current vector
				GeoPoint v2 = poly.get((k+1) % poly.size()); // ending point of the current vector

				double vX = p.getX() - v.getX();
				double vY = p.getY() - v.getY();

				double uX = v2.getX() - v.getX();
				double uY = v2.getY() - v.getY();
				double len = Math.sqrt(uX * uX + uY * uY);

				// wlen is the projection length along the edge. Outside the range 0 to len, the
				// foot of the perpendicular lies beyond an endpoint and the edge is skipped.
				double wlen = (vX * uX + vY * uY) / len;
				if (wlen < 0.0d || wlen > len) {
					continue; // case that the normal point of the given point is out of the vector
				}

				GeoPoint wuv = new GeoPoint(wlen * uX / len + v.getX(), wlen * uY / len + v.getY());
				double tmpDist = p.distanceTo(wuv);
				if (tmpDist < dist) {
					double directionX = (wuv.getX() - p.getX())/tmpDist;
					double directionY = (wuv.getY() - p.getY())/tmpDist;
					// The result is placed a further 9 units past the foot, along the same
					// direction. For example, edge (0,0)-(10,0) and p=(3,4) give foot (3,0),
					// distance 4, direction (0,-1) and result (3,-9).
					result.setX(p.getX() + directionX * (9 + tmpDist));
					result.setY(p.getY() + directionY * (9 + tmpDist));
					dist = tmpDist;
				}
			}

		}

		// If no edge admits a perpendicular foot, the result keeps GeoPoint's default coordinates
		// and only the floor name is set.
		result.setName(p.getName());
		return result;
	}

	public static boolean isOffPath(GeoPoint geopoint, String floor) {
		List<List<GeoPoint>> allPaths = primaryPaths.get(floor);
		List<List<GeoPoint>> validPaths = secondaryPaths.get(floor);
		// hasResult stays true when the point lies outside every primary polygon, and the method
		// then returns false. It returns true only for a point inside some primary polygon and
		// inside no secondary one.
		boolean hasResult = true;
		for(List<GeoPoint> path : allPaths) {
			if(GeometryUtils.isInsidePolygon(path, geopoint)) {
				hasResult = false;
				break;
			}
		}

		if(hasResult) return false;

		for(List<GeoPoint> path : validPaths){
			if(GeometryUtils.isInsidePolygon(path, geopoint)){
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns a new list with the primary polygons first, then the secondary ones. The polygon
	 * lists themselves are shared references, not copies.
	 */
	public static List<List<GeoPoint>> getPathsForFloor(String floor) {
		List<List<GeoPoint>> result = new ArrayList<List<GeoPoint>>();
		result.addAll(primaryPaths.get(floor));
		result.addAll(secondaryPaths.get(floor));
		
		return result;
	}
}
