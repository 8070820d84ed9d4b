/*
 * Collects the file paths in the app's external storage folder. The directory entries are sorted
 * by modification time first, and subfolders are filtered out afterwards.
 */
package com.teltatra.insdownload.UT;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileScanner {
    /**
     * Paths of the files in the TeltaTra folder on external storage, the one MainActivity saves
     * into, newest first. Empty when the folder is missing or holds no file.
     */
    public static ArrayList<String> getSavedFiles(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        File[] files = new File(Environment.getExternalStorageDirectory().getPath() + "/TeltaTra").listFiles();
        // listFiles returns null when the folder is absent or can't be read, so the caller gets an
        // empty list instead.
        if (files == null) {
            return paths;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a gives descending order; Long.compare avoids the overflow a
                // subtraction of two times could cause.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            if (file.isFile()) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }
}
