/*
 * Stands in for the camera under Robolectric: a shot hands the static picture bytes straight to
 * the JPEG callback, with the real Camera object.
 */
package com.evvonix.scanwritr;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, handing over the photo made for the run as its JPEG picture. */
@Implements(Camera.class)
public class PhotoCamera extends ShadowCamera {
    public static byte[] picture;

    @RealObject
    Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The shutter and raw callbacks are never called. A null picture is passed on as null.
        jpeg.onPictureTaken(picture, camera);
    }
}
