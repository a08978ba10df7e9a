/*
 * Writes a picture's crop to the file that AppUtils.pageFile names for it with ".crop", as
 * big-endian ints.
 */
package imaging;

import com.evvonix.scanwritr.AppUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the crop an image was made with beside it, for a later crop of the same picture
 * (crop.CropData reads it): the four corners (x, y each) and the rotation.
 */
public class ImageSlots {

    /**
     * Writes every int of corners in order, then rotation, so eight corner values give a 36-byte
     * file. An IOException is only logged, so the caller cannot tell that a write failed.
     */
    public static void writeSlots(File image, int[] corners, int rotation) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(AppUtils.pageFile(image, ".crop", true)))) {
            for (int value : corners) {
                out.writeInt(value);
            }
            out.writeInt(rotation);
        } catch (IOException e) {
            AppUtils.logException(e);
        }
    }
}
