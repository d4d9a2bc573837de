/*
 * Keeps one shared list of absolute paths for the app's folder under the public Pictures
 * directory, and answers position-based lookups over it. initPhotosPaths rebuilds the list from
 * disk, addPhoto and addVideo insert new captures at index 0 (which getNewPhotoUri reads), and
 * deleteFile removes an entry. Positions shift after each of these calls, so an index a caller
 * holds is valid only until the next one.
 */
package com.normerex.compass.utils;

import android.content.Context;
import android.os.Environment;

import com.normerex.compass.NVApplication;
import com.normerex.compass.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;


public class FileManager {
    private static FileManager instance = null;

    /**
     * Index 0 is the most recently added or highest-sorting entry, and every position-based getter
     * reads from here.
     */
    private ArrayList<String> arrFiles = new ArrayList<>();
    public boolean fileDeleted = false;

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    public String getFilesPath() {
        Context context = NVApplication.getContext().getApplicationContext();
        File directory = context.getFilesDir();

        return directory.toString();
    }

    public static String createFileNameFromUrl(String url) {
        if (url == null) return "";

        return url.replaceAll("[^a-zA-Z0-9]", "");
    }

    public void initPhotosPaths() {
        arrFiles.clear();

        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), NVApplication.getContext().getString(R.string.folder_name));
        if (!dir.exists()) {
            dir.mkdirs();
            return;
        }

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                arrFiles.add(file.getAbsolutePath());
            }
        }

        // Reverse lexical order, for example /x/b.jpg before /x/a.jpg, so the highest-sorting path
        // ends up at index 0.
        Collections.sort(arrFiles, Collections.<String>reverseOrder());
    }

    public void addPhoto(File f) {
        arrFiles.add(0, f.toString());
    }

    public void addVideo(File f) {
        arrFiles.add(0, f.getAbsolutePath());
    }

    public void deleteFile(int position) {
        fileDeleted = true;
        // Removes only the list entry, and every later position shifts down by one.
        arrFiles.remove(position);
    }

    public String getNewPhotoUri() {
        return getUriForPosition(0);
    }

    public String getUriForPosition(int position) {
        // Returns null only for an empty list; an out-of-range position on a non-empty list still
        // throws from ArrayList.get.
        if (arrFiles.isEmpty()) {
            return null;
        }

        return "file:///" + arrFiles.get(position);
    }

    public String getPath(int position) {
        if (arrFiles.isEmpty()) {
            return null;
        }
        return arrFiles.get(position);
    }

    /**
     * Matches on the suffix only and is case-sensitive, so "a.JPG" does not count as a photo.
     */
    public static boolean isPhoto(String fileName) {
        if (fileName.endsWith("jpg") || fileName.endsWith("png") || fileName.endsWith("jpeg")) {
            return true;
        }
        return false;
    }

    public int getFilesCount() {
        return arrFiles.size();
    }
}
