/*
 * Names the fixed paper formats with their sizes in millimetres, each orientation a separate
 * constant, and tells A4 from Letter whatever the orientation.
 */
package com.evvonix.scanwritr;

/**
 * The paper formats a page can be cropped to. Auto (no fixed format) is null. A format's name is
 * what the paper format preferences store.
 */
public class PaperSizes {

    public enum PaperFormat {
        A4Portrait(210, 297),
        A4Landscape(297, 210),
        LetterPortrait(216, 279),
        LetterLandscape(279, 216);

        /** Size in millimetres. */
        public final int width;
        public final int height;

        PaperFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A null format (Auto) is neither A4 nor Letter, so both tests give false for it.
     */
    public static boolean isA4Format(PaperFormat format) {
        return format == PaperFormat.A4Portrait || format == PaperFormat.A4Landscape;
    }

    public static boolean isLetterFormat(PaperFormat format) {
        return format == PaperFormat.LetterPortrait || format == PaperFormat.LetterLandscape;
    }
}
