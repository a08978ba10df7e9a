/*
 * Renders an editor page into two JPEG files: the page image, scaled so its longer side is at most
 * PREVIEW_SIZE pixels, with every overlay drawn over it, then that preview shrunk to at most
 * THUMBNAIL_SIZE for the thumbnail. Signatures go first, then pen and marker strokes, then texts,
 * so later kinds cover earlier ones.
 */
package export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.evvonix.scanwritr.AbxEditPenMarker;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.SignatureItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.pdfexport.TextStyle;

/**
 * Draws a page as it looks in the editor, the page image with its pictures, signatures, pen and
 * marker strokes and texts, into the page's preview and thumbnail JPEGs.
 */
public class DocumentExporter {
    public static final int PREVIEW_SIZE = 1024;
    public static final int THUMBNAIL_SIZE = 200;

    /** Writes the preview to previewPath and the thumbnail to thumbnailPath, and returns thumbnailPath. */
    public static String export(String thumbnailPath, String imagePath, String previewPath, List<SignatureItem> signatures,
                                List<AbxEditPenMarker> pens, List<TextStyle> texts, Context context) throws IOException {
        BitmapFactory.Options size = AppUtils.readBitmapBounds(imagePath);
        Bitmap page = AppUtils.loadScaledBitmap(imagePath, PREVIEW_SIZE);
        if (page == null)
            throw new IOException("can't read " + imagePath);
        // f never enlarges: a 3000 x 2000 image gives f = 1024 / 3000 ≈ 0.341 and a 1024 x 682
        // preview, while an 800 x 600 image keeps f = 1.
        float f = Math.min(1f, (float) PREVIEW_SIZE / Math.max(size.outWidth, size.outHeight));
        // The copy is mutable because a Canvas can only draw into a mutable bitmap; Math.max keeps
        // each side at least one pixel.
        Bitmap preview = Bitmap.createScaledBitmap(page, Math.max(1, (int) (size.outWidth * f)), Math.max(1, (int) (size.outHeight * f)), true)
                .copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(preview);
        // Overlays hold full-size image coordinates, so scaling the canvas by f puts them in place
        // on the preview.
        canvas.scale(f, f);
        for (SignatureItem s : signatures) {
            canvas.save();
            // Type 2 signatures add their own zoom on top of f; save and restore keep that zoom
            // from reaching the next item.
            if (s.type == 2) {
                s.drawing.setScale(s.scaleX);
                canvas.scale(s.drawing.scale, s.drawing.scale);
            }
            s.draw(canvas, 0, 0, 1, true);
            canvas.restore();
        }
        for (AbxEditPenMarker p : pens) {
            canvas.save();
            canvas.scale(p.scale, p.scale);
            p.draw(canvas, 0, 0, 1, null, null, true);
            canvas.restore();
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        for (TextStyle t : texts) {
            paint.setColor(t.getFont().color);
            paint.setTypeface(t.getTypeface(context));
            paint.setTextSize(t.getFont().size);
            canvas.drawText(t.label, t.offset.x, t.offset.y, paint);
        }
        write(preview, previewPath);
        // The thumbnail is scaled from the finished preview, so the overlays show in it too: a
        // 1024 x 682 preview gives t ≈ 0.195 and a 200 x 133 thumbnail.
        float t = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(preview.getWidth(), preview.getHeight()));
        write(Bitmap.createScaledBitmap(preview, Math.max(1, (int) (preview.getWidth() * t)), Math.max(1, (int) (preview.getHeight() * t)), true), thumbnailPath);
        return thumbnailPath;
    }

    public static void write(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
