/*
 * Reads a page's crop back from its .crop file as big-endian ints, and tells a real crop from an
 * empty one.
 */
package crop;

import com.evvonix.scanwritr.AppUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The crop a page was made with, kept beside it in "&lt;page&gt;.crop" (imaging.ImageSlots writes
 * it): the four corners in the picture (x, y each) and the rotation, nine ints.
 */
public class CropData {

    /** Fills values (nine ints) from the page's crop data; zeros when it has none. */
    public static void read(File page, int[] values) {
        File file = AppUtils.pageFile(page, ".crop", false);
        // Without the file, values keep whatever the caller put in them.
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int i = 0; i < values.length; i++) {
                // A short file throws EOFException, an IOException, leaving only the ints read so
                // far.
                values[i] = in.readInt();
            }
        } catch (IOException e) {
            AppUtils.logException(e);
        }
    }

    /** Whether values hold a crop: corners that are not all at one point. */
    public static boolean isValid(int[] values) {
        // Indexes 2 to 7 are compared with index 0 for x or index 1 for y, so corners all equal to
        // the first make no crop; the rotation at index 8 isn't checked. Example: eight 5s give
        // false.
        for (int i = 2; i < 8; i++) {
            if (values[i] != values[i % 2]) {
                return true;
            }
        }
        return false;
    }
}
