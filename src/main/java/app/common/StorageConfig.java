/*
 * Holds the storage root that AppConfig builds its project paths from.
 */
package app.common;

public class StorageConfig {
    public static String rootDir;
}
