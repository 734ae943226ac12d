package wherami.lbs.sdk;

import android.content.Context;

import app.common.AppConfig;
import app.common.FileUtils;
import app.common.InfoReader;
import app.common.PathMap;
import app.common.StorageConfig;
import app.common.floor.GraphBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Entry point of the positioning engine in app.*: unpacks a venue's offline data and loads it into
 * the engine's static configuration.
 */
public class Client {
    private static Map<String, Object> extraConfigs = new HashMap<String, Object>();

    /**
     * Unpacks the zip under the app's files folder as project `name` (info.json at the zip's top),
     * then loads settings, constraint paths and the floor graph. Throws when the settings are
     * incomplete.
     */
    public static void Configure(InputStream zip, String name, Context context) throws Exception {
        File root = new File(context.getFilesDir(), "wherami");
        File projectDir = new File(root, name);
        if (projectDir.isDirectory()) {
            FileUtils.deleteRecursive(projectDir, true);
        }
        try (ZipInputStream in = new ZipInputStream(zip)) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(projectDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }

        // rebuildPaths joins rootDir and projectName without a separator.
        StorageConfig.rootDir = root.getAbsolutePath() + "/";
        AppConfig.projectName = name;
        // Cleared so that settings of an earlier load cannot pass the check below.
        AppConfig.siteNames.clear();
        AppConfig.siteScales.clear();
        InfoReader.loadSettings();
        if (!InfoReader.isSettingsValid()) {
            throw new Exception("Invalid engine data in " + projectDir);
        }
        AppConfig.rebuildPaths();
        PathMap.loadPaths();
        GraphBuilder.build();
    }

    public static Map<String, Object> getShareableParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("adaptiveScanPeriod", AppConfig.LocalizationParams.adaptiveScanPeriod);
        return parameters;
    }

    public static void ConfigExtra(Map<String, Object> configs) {
        extraConfigs = new HashMap<String, Object>(configs);
    }

    public static Map<String, Object> getExtraConfigs() {
        return extraConfigs;
    }
}
