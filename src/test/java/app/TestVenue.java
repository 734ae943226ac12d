/*
 * Sets the engine's global configuration to a test resource project: rootDir ends in a slash for
 * rebuildPaths, and siteNames is replaced by the given floors before paths are rebuilt.
 */
package app;

import app.common.AppConfig;
import app.common.StorageConfig;

import java.io.File;
import java.util.Arrays;

/**
 * Points the engine at a made-up project under src/test/resources/engine.
 */
public class TestVenue {
    public static void use(String project, String... floors) throws Exception {
        StorageConfig.rootDir = new File(TestVenue.class.getResource("/engine").toURI()).getPath() + "/";
        AppConfig.projectName = project;
        AppConfig.siteNames.clear();
        AppConfig.siteNames.addAll(Arrays.asList(floors));
        AppConfig.rebuildPaths();
    }
}
