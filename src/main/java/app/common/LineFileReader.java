/*
 * Wraps one path for listing the .txt files in a folder or reading a file's lines; the access mode
 * fixed at construction is checked by readLines only.
 */
package app.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class LineFileReader {
    public enum AccessMode {read, write}

    private String path;
    private AccessMode mode;

    public LineFileReader(String path, AccessMode mode) {
        this.mode = mode;
        this.path = path;
    }

    public List<String> listTextFiles(boolean mustBeDigit) throws Exception {
        File folder = new File(path);

        if (!folder.exists()) throw new Exception(path + " does not exist!");
        if (!folder.isDirectory()) throw new Exception(path + " is not a folder");

        List<String> allTextFiles = new ArrayList<>();
        // Only direct children are scanned, in the order File.listFiles returns, which is
        // unspecified; subfolders are skipped.
        File[] files = folder.listFiles();
        if (files == null) throw new Exception("got error in listFiles()");
        for (File file : files) {
            if (file.isFile()) {
                String filename = file.getName();
                String path = file.getPath();
                // Names starting with a dot are excluded; with mustBeDigit, only names whose first
                // character is 0 to 9, such as "3.txt", are kept.
                if (!filename.startsWith(".") && filename.endsWith(".txt"))
                    if (mustBeDigit) {
                        if ('0' <= filename.charAt(0) && filename.charAt(0) <= '9')
                            allTextFiles.add(path);
                    } else allTextFiles.add(path);
            }
        }
        return allTextFiles;
    }

    public List<String> readLines() throws Exception {
        checkMode(AccessMode.read, mode);
        File file = new File(path);
        if (!file.isFile())
            throw new Exception("Not a file: " + path);

        List<String> lines = new ArrayList<>();
        // The reader closes even when reading fails; FileReader decodes with the platform default
        // charset.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            while (true) {
                String line = br.readLine();
                if (line == null) break;
                while (line.endsWith("\n") || line.endsWith("\r"))
                    line = line.substring(0, line.length() - 1);
                lines.add(line);
            }
        }
        return lines;
    }

    private void checkMode(AccessMode required, AccessMode actual) throws Exception {
        // Throws with both modes named in the message when a reader built in write mode is asked
        // to read.
        if (!required.equals(actual))
            throw new Exception("You are now not in " + required.toString() + " mode but " + actual + " mode");
    }

}
