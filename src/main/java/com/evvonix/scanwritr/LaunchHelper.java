/*
 * Clears CropState's four flags, so the next crop or enhance screen loads its image from its own
 * intent instead of reusing the last one.
 */
package com.evvonix.scanwritr;

/**
 * Before the crop or the enhance screen starts: the crop screen keeps its image in CropState
 * across a turn of the device, and a new start must take the image of its own intent, so the
 * state a previous crop left is dropped.
 */
public class LaunchHelper {

    public static void beforeLaunch() {
        CropState.initialized = false;
        CropState.initializing = false;
        CropState.loaded = false;
        CropState.cropStarted = false;
    }
}
