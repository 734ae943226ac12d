/*
 * Holds the app's configuration in public static fields shared by all callers: project and
 * per-site directories, site names with their scales, candidates, boundaries, shops and floor
 * links, and tuning values. rebuildPaths derives every directory from StorageConfig.rootDir,
 * projectName and siteNames, so those must be set first and it must run again after any of them
 * changes. ConstraintLoader and the path helpers in LocalizationParams and HeatmapFiles read the
 * directories and per-site maps that rebuildPaths fills.
 */
package app.common;

import app.common.LineFileReader.AccessMode;
import app.common.floor.Link;
import app.poi.Shop;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import wherami.lbs.sdk.core.SdkCallback;
import wherami.lbs.sdk.core.init.SdkInitializer;
import wherami.lbs.sdk.data.Poi2;

public class AppConfig {

    static {
        // Runs once, when AppConfig is first loaded, so an SdkInitializer is constructed before
        // any field here is read.
        new SdkInitializer();
    }


    public static String prefix = "";
    public static String engineTag = "JaMapEngine";
    public static SdkCallback<Poi2> loadedSites;
    public static String baseDir;
    public static String constraintDir;
    public static String inConstraintDir;
    public static String outConstraintDir;
    public static String pathConstraintDir;
    public static String mapDir;
    public static String wifiDataDir;
    public static String fingerprintDir;
    public static String rawDataDir;
    public static String referencePointsDir;
    public static String magDataDir;
    public static String magRawDir;
    public static String heatmapDir;
    public static String projectName;
    public static List<String> siteNames = new ArrayList<>();
    public static Map<String, Float> siteScales = new HashMap<>();
    public static Map<String, List<List<GeoPoint>>> siteCandidates = new HashMap<>();
    public static List<Shop> shops = new ArrayList<>();
    public static Map<String, List<GeoPoint>> siteBoundaries = new HashMap<>(); // 存储所有的siteBoundary
    public static List<Link> floorSwitchLinks = new ArrayList<>();
    /**
     * The parameter classes keep their values in static fields, so these instances carry no state;
     * reading through an instance or through the class reaches the same value.
     */
    public static final LocalizationParams localizationParams = new LocalizationParams();
    public static final FilterParams filterParams = new FilterParams();
    public static final SignalParams signalParams = new SignalParams();
    public static final HeatmapFiles heatmapFiles = new HeatmapFiles();

    /**
     * Per-site maps keyed by site name, filled only by rebuildPaths; a site absent from siteNames
     * at the last rebuild maps to null.
     */
    public static Map<String, String> inConstraintDirs = new HashMap<>();
    public static Map<String, String> outConstraintDirs = new HashMap<>();
    public static Map<String, String> pathConstraintDirs = new HashMap<>();
    public static Map<String, String> mapDirs = new HashMap<>();
    public static Map<String, String> fingerprintDirs = new HashMap<>();
    public static Map<String, String> rawDataDirs = new HashMap<>();
    public static Map<String, String> referencePointDirs = new HashMap<>();
    public static Map<String, String> magRawDirs = new HashMap<>();

    public static String getInfoFilePath() {
        // Unlike rebuildPaths, this inserts a separator between rootDir and projectName.
        return StorageConfig.rootDir + "/" + projectName + "/info.json";
    }

    public static void rebuildPaths() {
        // rootDir is joined to projectName with no separator, so it must end in one; with rootDir
        // "/data/" and projectName "P", baseDir is "/data/P/".
        baseDir = StorageConfig.rootDir + projectName + "/";

        constraintDir = baseDir + "Constraint/";
        inConstraintDir = constraintDir + "inConstraints/";
        outConstraintDir = constraintDir + "outConstraints/";
        pathConstraintDir = constraintDir + "pathConstraints/";
        mapDir = baseDir + "map/";
        wifiDataDir = baseDir + "WifiData/";
        fingerprintDir = wifiDataDir + "FingerprintData/";
        rawDataDir = wifiDataDir + "RawData/";
        referencePointsDir = wifiDataDir + "ReferencePoints/";
        magDataDir = baseDir + "MagData/";
        magRawDir = magDataDir + "RawData/";
        heatmapDir = magDataDir + "Heatmap/";

        // Cleared before refilling so sites dropped from siteNames since the previous call lose
        // their stale entries.
        inConstraintDirs.clear();
        outConstraintDirs.clear();
        pathConstraintDirs.clear();
        mapDirs.clear();
        fingerprintDirs.clear();
        rawDataDirs.clear();
        referencePointDirs.clear();
        magRawDirs.clear();

        // Each value ends with a slash so file names can be appended directly; continuing the
        // example, site "A" maps to "/data/P/Constraint/inConstraints/A/" in inConstraintDirs.
        for (String site : siteNames) {
            inConstraintDirs.put(site, inConstraintDir + site + "/");
            outConstraintDirs.put(site, outConstraintDir + site + "/");
            pathConstraintDirs.put(site, pathConstraintDir + site + "/");
            mapDirs.put(site, mapDir + site + "/");
            fingerprintDirs.put(site, fingerprintDir + site + "/");
            rawDataDirs.put(site, rawDataDir + site + "/");
            referencePointDirs.put(site, referencePointsDir + site + "/");
            magRawDirs.put(site, magRawDir + site + "/");
        }
    }

    public static class ConstraintLoader{

        public static List<String> loadOutConstraintPaths(String siteName) {
            String outConstraintDirForSite = outConstraintDirs.get(siteName);

            // A missing directory yields null here, whereas loadInConstraintPaths yields an empty
            // list, so callers of this method must check for null.
            if(! FileUtils.isExistingDirectory(outConstraintDirForSite)) {
                return null;
            }

            try {
                LineFileReader reader = new LineFileReader(outConstraintDirForSite, AccessMode.read);
                // Passing false accepts every non-hidden .txt file, not only names starting with a
                // digit; the list holds full file paths.
                return reader.listTextFiles(false);
            } catch(Exception e) {
                // Listing failures are logged under the "Site" tag and reported as null, the same
                // as a missing directory.
                Logger.log("Site", "fail in getAllOutConstraintPaths(): " + e.getMessage());
                return null;
            }
        }

        public static List<String> loadInConstraintPaths(String siteName) {
            String inConstraintDirForSite = inConstraintDirs.get(siteName);
            if(!FileUtils.isExistingDirectory(inConstraintDirForSite)) {
                // A fresh empty list lets callers iterate without a null check, both for a missing
                // directory and for a failed listing.
                return new LinkedList<String>();
            }

            try {
                LineFileReader reader = new LineFileReader(inConstraintDirForSite, AccessMode.read);
                return reader.listTextFiles(false);
            } catch(Exception e) {
                Logger.log("Site", "fail in getAllInConstraintPaths(): " + e.getMessage());
                return new LinkedList<String>();
            }
        }
    }

    public static class FilterParams {
        public static boolean useFilter = true;
        public static double walkingStdThreshold = 0.461678;
        public static double walkingStdWindowSec = 0.8;
    }

    public static class LocalizationParams {
        public static int topPositionCount = 15;
        public static int adaptiveScanPeriod = -1;
        public static float timeoutMs = 15000;

        public static double epsilon = 1e-3;
        public static double offset = 0;

        public static int kNeighbors = 5;
        public static double lowpassAlpha = 0.45;
        public static double boostFactorOneFloor = 0.8;
        public static double boostFactorMultiFloor = 0.5;
        public static double changeFloorThreshold = 0.7;
        public static boolean enable5g = false;
        public static float wifiReferenceSpacing = 0;
        public static float bigClusterPercentage = 0;
        /**
         * PositionSmoother multiplies this by its h argument and the elapsed seconds to get the
         * largest distance a smoothed position may move per call.
         */
        public static double speedFactor = 2;

        public static String fingerprintFilePath(String site) {
            String fingerprintRoot = fingerprintDirs.get(site);
            // Site directories end with a slash, so this gives the site's fingerprint folder plus
            // "fingerprint.txt"; for a site missing from the map the lookup is null and string
            // concatenation yields "nullfingerprint.txt".
            return fingerprintRoot + "fingerprint.txt";
        }
    }

    public static class HeatmapFiles {
        public static int neighborCount;
        public static float magneticReferenceSpacing;

        public static String neighborFilePath() {
            // heatmapDir is set by rebuildPaths, so these files are project-wide under
            // MagData/Heatmap/, not per site.
            return heatmapDir + "neighbor.txt";
        }

        public static String heatmapFilePath() {
            return heatmapDir + "heatmap.txt";
        }
    }

    public static class SignalParams {
        public static boolean fusionEnabled = false;
        public static float bigClusterPercentage = 0;
        public static float defaultErrorRange = 3f;
    }
}
