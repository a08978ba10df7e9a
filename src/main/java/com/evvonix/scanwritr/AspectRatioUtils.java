/*
 * Measures a cropped quadrilateral's height-to-width ratio and matches it against the paper
 * formats' own ratios. toLandscape and toPortrait keep the A4 or Letter family and change only the
 * orientation.
 */
package com.evvonix.scanwritr;

import android.graphics.Point;

import com.evvonix.scanwritr.PaperSizes.PaperFormat;

/**
 * Aspect ratios of cropped pages, as height / width. A page's paper format stands for its aspect
 * ratio; null is none (Auto).
 */
public class AspectRatioUtils {

    /** A measured ratio this close (relative) to a paper format's is taken as that format. */
    public static final double TOLERANCE = 0.04;

    /** The mean length of the left and right sides over the mean length of the top and bottom sides. */
    public static double sideRatio(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
        double width = (Math.hypot(topRight.x - topLeft.x, topRight.y - topLeft.y)
                + Math.hypot(bottomRight.x - bottomLeft.x, bottomRight.y - bottomLeft.y)) / 2;
        double height = (Math.hypot(bottomLeft.x - topLeft.x, bottomLeft.y - topLeft.y)
                + Math.hypot(bottomRight.x - topRight.x, bottomRight.y - topRight.y)) / 2;
        // Averaging opposite sides evens out perspective. Top and bottom sides of 100 and left and
        // right sides of 141 give 1.41. A degenerate quad with zero width gives infinity or NaN,
        // and fromRatio matches neither.
        return height / width;
    }

    public static boolean isValid(PaperFormat format) {
        return format != null;
    }

    public static PaperFormat toLandscape(PaperFormat format) {
        return PaperSizes.isA4Format(format) ? PaperFormat.A4Landscape : PaperFormat.LetterLandscape;
    }

    public static PaperFormat toPortrait(PaperFormat format) {
        return PaperSizes.isA4Format(format) ? PaperFormat.A4Portrait : PaperFormat.LetterPortrait;
    }

    public static double ratioValue(PaperFormat format) {
        // The cast makes the division floating-point.
        return (double) format.height / format.width;
    }

    /** The paper format whose ratio the measured one matches, or null. */
    public static PaperFormat fromRatio(double ratio) {
        for (PaperFormat format : PaperFormat.values()) {
            // The check is relative: a format ratio of 1.5 against a measured 1.55 gives 1.55/1.5
            // - 1 ≈ 0.033, which is under 0.04, so it matches. When two formats are both within
            // tolerance, the first in enum order wins.
            if (Math.abs(ratio / ratioValue(format) - 1) < TOLERANCE) {
                return format;
            }
        }
        return null;
    }
}
