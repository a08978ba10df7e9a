/*
 * Keeps, in one static list shared by every caller, the page image paths of a multi-scan in the
 * order they were added; reset empties the list for the next scan.
 */
package com.evvonix.scanwritr;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages photographed in one multi-scan of DocumentSnapActivity.
 */
public class ScanSession {

    public static List<String> pages = new ArrayList<>();

    public static void reset() {
        pages.clear();
    }

    public static void addPage(String path) {
        pages.add(path);
    }

    public static int getPageCount() {
        return pages.size();
    }

    /** The pages' paths separated by ';', as the IMG_BATCH result carries them. */
    public static String getBatch() {
        // Pages a.jpg and b.jpg give "a.jpg;b.jpg".
        return TextUtils.join(";", pages);
    }
}
