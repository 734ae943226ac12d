/*
 * Reads the site's JSON settings file and copies its values into AppConfig's static fields, and
 * then checks the result. loadSettings reads the whole file and requires site_name, floors,
 * settings, magnetic, fusion and shops. It loads the floor names first, because the scale loop and
 * the floor-switch check polygons depend on them. Any exception is printed and ends loading at
 * that point, so AppConfig can be left partly updated. isSettingsValid then inspects AppConfig and
 * logs the first requirement it finds unmet.
 */
package app.common;

import app.poi.Shop;
import app.common.floor.Link;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoReader {

	public static void loadSettings()
	{
		try{
			// read info file
			BufferedReader infoReader = new BufferedReader(new FileReader(
					new File(AppConfig.getInfoFilePath())));
			// Lines are appended with no separator, so the JSON is parsed from the file's text
			// with its line breaks removed.
			StringBuffer infoStrBuf = new StringBuffer();
			String line = "";
			while( (line=infoReader.readLine()) != null )
			{
				infoStrBuf.append(line);
			}
			infoReader.close();

			JSONObject allMetaInfo = new JSONObject(infoStrBuf.toString());
			
			// load site name
			AppConfig.prefix = allMetaInfo.getString("site_name");

			// Optional keys are tested with has() first. Required keys use a plain get, which
			// throws when the key is absent and aborts everything after it.
			if(allMetaInfo.has("engine")) {
				AppConfig.engineTag = allMetaInfo.getString("engine");
			}

			// load floor names
			JSONArray floors = allMetaInfo.getJSONArray("floors");
			// The list is cleared before it is refilled, so a repeated load replaces the floor
			// list instead of appending to it.
			AppConfig.siteNames.clear();
			for(int i=0;i<floors.length();i++) {
				AppConfig.siteNames.add(floors.getString(i));
			}

			Logger.log("InfoReader","Settings.Site.allFloors: "+AppConfig.siteNames.toString());

			// load floor scales
			JSONObject settings = allMetaInfo.getJSONObject("settings");
			AppConfig.siteScales.clear();

			if(allMetaInfo.has("ui")){
				JSONObject ui = allMetaInfo.getJSONObject("ui");
				if(ui.has("display_localization_button")){
					ui.getBoolean("display_localization_button");
				}
			}

			// This needs siteNames filled above. Every listed floor must have an entry with a
			// scale under settings, or getJSONObject throws and nothing after this point is
			// loaded.
			for(String fName : AppConfig.siteNames) {
				JSONObject floor = settings.getJSONObject(fName);
				float metersPerPixel = (float) floor.getDouble("scale");

				AppConfig.siteScales.put(fName, metersPerPixel);
			}

			if(allMetaInfo.has("svm")){
				JSONObject svm = allMetaInfo.getJSONObject("svm");
				if(svm.has("confidence_threshold"))
					svm.getDouble("confidence_threshold");
				if(svm.has("bypass_when_unclassified"))
					svm.getBoolean("bypass_when_unclassified");
			}

			if(allMetaInfo.has("WiFi")){
				JSONObject wifiSettings = allMetaInfo.getJSONObject("WiFi");
				if(wifiSettings.has("meter_distance_between_WiFi_reference_points")) {
					AppConfig.LocalizationParams.wifiReferenceSpacing = (float) wifiSettings.getDouble("meter_distance_between_WiFi_reference_points");
				}
				if(wifiSettings.has("number_of_selected_position_with_top_potential")) {
					AppConfig.LocalizationParams.topPositionCount = wifiSettings.getInt("number_of_selected_position_with_top_potential");
				}
				if(wifiSettings.has("percentage_to_define_a_big_enough_cluster")) {
					AppConfig.LocalizationParams.bigClusterPercentage = (float) wifiSettings.getDouble("percentage_to_define_a_big_enough_cluster");
				}
				if(wifiSettings.has("signal_live_period_sec")) {
					// Seconds become milliseconds, truncated by the int cast: 2.5 gives 2500 and
					// 0.0004 gives 0.
					AppConfig.LocalizationParams.timeoutMs = (int) (wifiSettings.getDouble("signal_live_period_sec") * 1000);
				}
				if(wifiSettings.has("cosine_threshold")) {
					AppConfig.LocalizationParams.epsilon = wifiSettings.getDouble("cosine_threshold");
				}
				if(wifiSettings.has("healthy_rssi_threshold")) {
					AppConfig.LocalizationParams.offset = wifiSettings.getDouble("healthy_rssi_threshold");
				}
				if(wifiSettings.has("enable_5g")) {
					AppConfig.LocalizationParams.enable5g = wifiSettings.getBoolean("enable_5g");
				}
				if(wifiSettings.has("lowpass_alpha")) {
					AppConfig.LocalizationParams.lowpassAlpha = wifiSettings.getDouble("lowpass_alpha");
				}
				if(wifiSettings.has("candidate_threshold_for_sum_count")) {
					AppConfig.LocalizationParams.kNeighbors = wifiSettings.getInt("candidate_threshold_for_sum_count");
				}
				if(wifiSettings.has("boost_factor_diff_one_floor")) {
					AppConfig.LocalizationParams.boostFactorOneFloor = wifiSettings.getDouble("boost_factor_diff_one_floor");
				}
				if(wifiSettings.has("boost_factor_diff_multi_floor")) {
					AppConfig.LocalizationParams.boostFactorMultiFloor = wifiSettings.getDouble("boost_factor_diff_multi_floor");
				}
				if(wifiSettings.has("sum_score_change_floor_threshold")) {
					AppConfig.LocalizationParams.changeFloorThreshold = wifiSettings.getDouble("sum_score_change_floor_threshold");
				}
				if(wifiSettings.has("smooth_distance_threshold_meter")) {
					AppConfig.LocalizationParams.speedFactor = wifiSettings.getDouble("smooth_distance_threshold_meter");
				}
				// A zero, negative or unreadable period is stored as -1. For example, both 0 and a
				// non-numeric string end as -1.
				if(wifiSettings.has("adaptive_scan_period")) {
					try {
						AppConfig.LocalizationParams.adaptiveScanPeriod = wifiSettings.getInt("adaptive_scan_period");
						if(AppConfig.LocalizationParams.adaptiveScanPeriod <= 0){
							AppConfig.LocalizationParams.adaptiveScanPeriod = -1;
						}
					}catch (Exception e){
						AppConfig.LocalizationParams.adaptiveScanPeriod = -1;
					}
				}

			}

			if(allMetaInfo.has("StepCounter")){
				JSONObject sensor = allMetaInfo.getJSONObject("StepCounter");
				if(sensor.has("enabled")){
					AppConfig.FilterParams.useFilter = sensor.getBoolean("enabled");
				}
				if(sensor.has("walking_detection_std_threshold")){
					AppConfig.FilterParams.walkingStdThreshold = sensor.getDouble("walking_detection_std_threshold");
				}
				if(sensor.has("walking_detection_std_window_sec")){
					AppConfig.FilterParams.walkingStdWindowSec = sensor.getDouble("walking_detection_std_window_sec");
				}
			}

			JSONObject magInfo = allMetaInfo.getJSONObject("magnetic");
			// magnetic and fusion are required blocks. getInt truncates a fractional value, so 2.7
			// is stored as 2.
			AppConfig.HeatmapFiles.magneticReferenceSpacing = magInfo.getInt("meter_distance_between_Magnetic_reference_points");
			AppConfig.HeatmapFiles.neighborCount = magInfo.getInt("number_of_selected_position_with_top_potential");

			JSONObject sensorFusion = allMetaInfo.getJSONObject("fusion");
			AppConfig.SignalParams.bigClusterPercentage = (float) sensorFusion.getDouble("percentage_to_define_a_big_enough_cluster");

			if(sensorFusion.has("default_error_range_meter")){
				AppConfig.SignalParams.defaultErrorRange = (float) sensorFusion.getDouble("default_error_range_meter");
			}

			if(sensorFusion.has("enabled")){
				AppConfig.SignalParams.fusionEnabled = sensorFusion.getBoolean("enabled");
			}

			// Each shop needs icon, name, description and a location array of the form [x, y,
			// floor]. x and y are read with getInt.
			JSONArray allShops = allMetaInfo.getJSONArray("shops");
			AppConfig.shops.clear();
			for(int j=0;j<allShops.length();j++) {
				JSONObject currShop = (JSONObject) allShops.get(j);
				
				String icon = currShop.getString("icon");
				
				String name = currShop.getString("name");
				String desc = currShop.getString("description");
				
				JSONArray location = currShop.getJSONArray("location");
				GeoPoint point = new GeoPoint(
						location.getInt(0),
						location.getInt(1),
						location.getString(2));
				Shop currS = new Shop(icon, name, desc, point);

				if(currShop.has("gravity_radius")){
					currShop.getDouble("gravity_radius");
				}

				AppConfig.shops.add(currS);
			}
			
			// Shops are ordered by name with String.compareTo, which is case-sensitive, so
			// upper-case names sort before lower-case ones.
			Collections.sort(AppConfig.shops, new Comparator() {
				@Override
				public int compare(Object arg0, Object arg1) {
					Shop s1 = (Shop) arg0;
					Shop s2 = (Shop) arg1;
					return s1.name.compareTo(s2.name);
				}
			});

			// Boundaries are cleared whether or not path_finding is present, so a file without it
			// leaves no boundaries.
			AppConfig.siteBoundaries.clear();

			if(allMetaInfo.has("path_finding")) {
				JSONObject path_finding = allMetaInfo.getJSONObject("path_finding");
				if(path_finding.has("connection_points")) {
					JSONObject connection_points = path_finding.getJSONObject("connection_points");
					// Every key but floor_switch_points is read as a floor name holding an array of [x, y] points.
					Iterator<String> it = connection_points.keys();
					while(it.hasNext()) {
						String floorName = it.next();
						if(floorName.equals("floor_switch_points")) continue; // read below, not a floor
						List<GeoPoint> newBoundary = new ArrayList<GeoPoint>();
					
						JSONArray boundary = connection_points.getJSONArray(floorName);
						for(int j=0;j<boundary.length();j++) {
							JSONArray point = boundary.getJSONArray(j);
							double x = point.getDouble(0);
							double y = point.getDouble(1);
						
							GeoPoint bound = new GeoPoint(x,y);
							bound.setName(floorName);
							// Each boundary point is tagged with its floor name through setName.
							newBoundary.add(bound);
						}
						AppConfig.siteBoundaries.put(floorName, newBoundary);
					}
				
					// load floor switch points
					AppConfig.floorSwitchLinks.clear();
					if(connection_points.has("floor_switch_points")){
						JSONArray connections = connection_points.getJSONArray("floor_switch_points");
						for(int i=0;i<connections.length();i++){
							JSONObject connection = connections.getJSONObject(i);
							String type = connection.getString("type");
						
							// Names follow array position, so the third entry becomes Switch_2.
							String name = "Switch_"+String.valueOf(i);
							
							// Both ends carry x, y, a floor name and the connection type.
							// switch_weight_in_meters becomes the link length.
							JSONArray loc1 = connection.getJSONArray("location1");
							GeoPoint gp1 = new GeoPoint(
									loc1.getDouble(0),
									loc1.getDouble(1),
  									loc1.getString(2), type);

							JSONArray loc2 = connection.getJSONArray("location2");
							GeoPoint gp2 = new GeoPoint(
									loc2.getDouble(0),
									loc2.getDouble(1),
  									loc2.getString(2), type);

							double length = connection.getDouble("switch_weight_in_meters");

							AppConfig.floorSwitchLinks.add(new Link(gp1, gp2, length, type, name));
						}
					}
				}
			}

			// Candidates are cleared on each load and refilled only when floor_switch_check is
			// present.
			AppConfig.siteCandidates.clear();
			if(allMetaInfo.has("floor_switch_check")) {
				JSONArray fscp = allMetaInfo.getJSONArray("floor_switch_check");

				// Every known floor gets an empty list up front, so a lookup for a floor with no
				// polygons finds an empty list instead of null.
				for(String floorName : AppConfig.siteNames){
					AppConfig.siteCandidates.put(floorName, new ArrayList<List<GeoPoint>>());
				}

				// Each array entry maps floor names to one polygon each, so a floor named in three
				// entries collects three polygons. A floor name missing from siteNames gets a list
				// created on first use.
				for(int i=0;i<fscp.length();i++) {
					JSONObject polygons = fscp.getJSONObject(i);
					Iterator<String> it = polygons.keys();
					while(it.hasNext()) {
						String floorName = it.next();
						List<List<GeoPoint>> polyList= AppConfig.siteCandidates.get(floorName);
						if(polyList == null){
							polyList = new ArrayList<List<GeoPoint>>();
							AppConfig.siteCandidates.put(floorName, polyList);
						}
						JSONArray floornames = polygons.getJSONArray(floorName);
						List<GeoPoint> scanCP = new ArrayList<GeoPoint>();
						for(int j=0;j<floornames.length();j++) {
							JSONArray point = floornames.getJSONArray(j);
							double x = point.getDouble(0);
							double y = point.getDouble(1);
							GeoPoint bound = new GeoPoint(x, y, floorName);
							scanCP.add(bound);
						}
						polyList.add(scanCP);
					}
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Checks run in order and return false at the first failure, after logging its reason. The
	 * method passes only when a name is set, floors and scales are non-empty, and every floor has
	 * a scale.
	 */
	public static boolean isSettingsValid()
	{
		if( AppConfig.projectName == null
				|| AppConfig.projectName.equals("") )
		{
			// site name is a must! 
			Logger.log("InfoReader","no site_name or site_name is empty");
			return false;
		}
		if(AppConfig.siteNames.isEmpty())
		{
			// floors is a must for the site!
			Logger.log("InfoReader","no floors, pls input in info.json");
			return false;
		}
		if(AppConfig.siteScales.isEmpty())
		{
			// scales is a must for the site!
			Logger.log("InfoReader","no scales, pls input in info.json");
			return false;
		}
		// Scales for floors outside the list are allowed. Only a listed floor without a scale
		// fails.
		for(String floor : AppConfig.siteNames)
		{
			if( !AppConfig.siteScales.containsKey(floor) )
			{
				// no scale for some floor
				Logger.log("InfoReader","You include floor " + floor + ", but no scale for this floor in info.json");
				return false;
			}
		}
		
		return true;
	}
}
