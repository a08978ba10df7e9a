/*
 * Works out the page size for a cropped document, keeps crop corners in place while one is
 * dragged, and runs a native enhancement chosen by number. computeOutputSize takes a
 * height-to-width ratio, either from a user paper format or from the four corners, snaps it
 * through AspectRatioUtils, and fits it inside the screen rectangle. clampCornerPoints and
 * boundingRect treat cropPoints as top-left, top-right, bottom-right and bottom-left, and they
 * change those Point objects in place. applyEnhancement may reset the lucent lines file and store
 * the last choice before calling into AbxNativeCPPWrapper.
 */
package com.evvonix.scanwritr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.evvonix.crop.AbxNativeCPPWrapper;

public abstract class ImageEnhancer {

    /**
     * Starts from the full screen width and shrinks it only when the height would not fit. The
     * ratio is used as height divided by width throughout.
     */
    public static Point computeOutputSize(
            Rect screenRect,
            Point[] cropPoints,
            PaperSizes.PaperFormat userAspectRatio, boolean swapAspectOrientation){

        int destWidth = screenRect.width();
        double autoRatio;

        autoRatio = AspectRatioUtils.sideRatio(
                cropPoints[0], cropPoints[1], cropPoints[3], cropPoints[2]);

        if(userAspectRatio != null && AspectRatioUtils.isValid(userAspectRatio)){

            // With swapping on, the user format is turned to match the orientation measured from
            // the corners, so a portrait paper size can still be applied to a landscape crop.
            if(swapAspectOrientation) {
                if (autoRatio < 1) { // fit landscape (the ratio is height / width)
                    userAspectRatio = AspectRatioUtils.toLandscape(userAspectRatio);
                } else { // fit portrait
                    userAspectRatio = AspectRatioUtils.toPortrait(userAspectRatio);
                }
            }

            autoRatio = AspectRatioUtils.ratioValue(userAspectRatio);
        }
        else {
            // auto detect the aspect ratio
            userAspectRatio = AspectRatioUtils.fromRatio(autoRatio);

            // The measured ratio is replaced by the matched format's exact value only when a valid
            // format comes back. Otherwise the raw ratio from the corners is kept.
            if(AspectRatioUtils.isValid(userAspectRatio)) {
                autoRatio = AspectRatioUtils.ratioValue(userAspectRatio);
            }
        }

        int destHeight = (int)(destWidth * autoRatio);

        // Example: a 1000 by 800 screen with ratio 1.414 gives a height of 1414. That is too tall,
        // so the height becomes 800 and the width becomes 800 / 1.414, truncated to 565.
        if(destHeight > screenRect.height()){
            destHeight = screenRect.height();
            destWidth = (int)(destHeight/autoRatio);
        }

        return new Point(destWidth, destHeight);
    }

    /**
     * Keeps all corners one pixel inside screenRect. Only the corner at dragIndex is then kept
     * from crossing the rectangle formed by the other corners; any other index gets just the
     * screen clamp.
     */
    public static void clampCornerPoints(int dragIndex, Point[] cropPoints, Rect screenRect){

        // inner rect bounded by the four corner points
        Rect pointsRect = boundingRect(cropPoints[0], cropPoints[1], cropPoints[2], cropPoints[3]);

        // remember to also clamp the picture area, not just matching the rect mins or max's
        for (int i = 0; i < 4; i++){
            // pointsRect was taken before this loop, so the drag limit below uses where the other
            // corners were before the screen clamp moved them.
            cropPoints[i].x = Math.max(screenRect.left + 1, cropPoints[i].x);
            cropPoints[i].x = Math.min(screenRect.right - 1, cropPoints[i].x);

            cropPoints[i].y = Math.max(screenRect.top + 1, cropPoints[i].y);
            cropPoints[i].y = Math.min(screenRect.bottom - 1, cropPoints[i].y);
        }

        // Each case bounds the dragged corner only by the two edges it faces. boundingRect builds
        // those edges from the other corners alone, one pixel inward. Example: dragging the
        // top-left corner to x 500 while top-right and bottom-right sit at x 400 and 420 gives
        // right 399, so x becomes 399. Math.max(1, ...) keeps each result at 1 or more.
        switch (dragIndex){
            case 0:
                cropPoints[0].x = Math.max(1, Math.min(pointsRect.right, cropPoints[0].x));
                cropPoints[0].y = Math.max(1, Math.min(pointsRect.bottom, cropPoints[0].y));
                break;
            case 1:
                cropPoints[1].x = Math.max(1, Math.max(pointsRect.left, cropPoints[1].x));
                cropPoints[1].y = Math.max(1, Math.min(pointsRect.bottom, cropPoints[1].y));
                break;
            case 2:
                cropPoints[2].x = Math.max(1, Math.max(pointsRect.left, cropPoints[2].x));
                cropPoints[2].y = Math.max(1, Math.max(pointsRect.top, cropPoints[2].y));
                break;
            case 3:
                cropPoints[3].x = Math.max(1, Math.min(pointsRect.right, cropPoints[3].x));
                cropPoints[3].y = Math.max(1, Math.max(pointsRect.top, cropPoints[3].y));
                break;
        }
    }

    /**
     * Takes the larger of the two left x and top y values and the smaller of the two right x and
     * bottom y values, each moved one pixel inward. When corners cross, left can end up greater
     * than right.
     */
    public static Rect boundingRect(Point topLeft, Point topRight, Point bottomRight, Point bottomLeft){

        return new Rect(
                Math.max(topLeft.x + 1, bottomLeft.x + 1), // left
                Math.max(topLeft.y + 1, topRight.y + 1), // top
                Math.min(topRight.x - 1, bottomRight.x - 1), // right
                Math.min(bottomLeft.y - 1, bottomRight.y - 1)); // bottom
    }

    public static void applyEnhancement(
            boolean clearLucentLines,
            String lucentLinesFilePath,
            int enhanceType,
            boolean saveAsEnhanceLastSetting,
            boolean saveSource,
            Bitmap sourceBitmap, Bitmap enhancedBitmap,
            int[] levelRange,
            int paperRed,
            int paperGreen,
            int paperBlue,
            int backgroundRemoval) {

        // reset lucent lines info
        if(clearLucentLines){
            // Overwrites the lucent lines data at this path with a count of zero and a zeroed
            // two-int array.
            AppUtils.writeLucentLines(lucentLinesFilePath, 0, new int[2]);
        }

        if(saveAsEnhanceLastSetting) {
            // save as enhancement last choice
            AppUtils.setStringPref("pref_def_document_enhance_type_last", "" + enhanceType);
        }

        // An enhanceType other than 0, 1 or 2 does no image work, though the reset and the saved
        // preference above still happen.
        switch (enhanceType) {
            // With saveSource set, null goes in place of enhancedBitmap. sourceBitmap is not
            // passed in this case at all.
            case 0: // auto-normalize color

                // create blur image, then normalize
                AbxNativeCPPWrapper.createBlurImage();

                // normalize
                AbxNativeCPPWrapper.normalizeBitmap(
                        saveSource ? null : enhancedBitmap, levelRange,
                        paperRed, paperGreen,
                        paperBlue, backgroundRemoval);

                break;

            case 1: // color optimize
                // saveSource picks the native variant that takes no bitmaps. Otherwise both
                // bitmaps are handed over.
                if (saveSource) {
                    AbxNativeCPPWrapper.colorOptimizeSource();
                } else {
                    AbxNativeCPPWrapper.colorOptimize(sourceBitmap, enhancedBitmap);
                }
                break;
            case 2: // grayscale optimize

                if (saveSource) {
                    AbxNativeCPPWrapper.grayscaleOptimizeSource();
                } else {
                    AbxNativeCPPWrapper.grayscaleOptimize(sourceBitmap, enhancedBitmap);
                }

                break;
        }
    }
}
