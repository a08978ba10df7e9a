/*
 * Builds a synthetic scanned page, saves it as the cropped photo through the native wrapper, opens
 * DocumentEnhanceActivity on it under Robolectric, and checks both the preview held in
 * DocumentEnhanceState.workingBitmap and the image that accept writes. All sample points are given
 * in the W×H page space, and pixel rescales them to whatever bitmap is read, so one set of
 * coordinates serves both the small preview and the full-size output. Every action must be
 * followed by settle, which drains the main looper and then waits for the screen's busy flag to
 * clear. accept must come last, because it finishes the activity.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evvonix.crop.AbxNativeCPPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.pdfexport.DocumentEnhanceState;

/**
 * The enhance screen on a cropped page, as the crop leaves it (croppedphoto.jpg and the page kept
 * as the source image), started as ScanWritrMain.startEnhanceActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentEnhanceActivityTest {
    /**
     * Page size in pixels; pixel maps every sample point from this space onto the bitmap actually
     * read.
     */
    static final int W = 800;
    static final int H = 1120;
    /** Where the page shows paper (dim left, light right), a text line, the red stamp and a faint pencil line. */
    static final int[] PAPER_DIM = {60, 300};
    static final int[] PAPER_LIGHT = {740, 300};
    /**
     * y=208 falls inside the first text bar, which spans y=200 to 216.
     */
    static final int[] TEXT = {400, 208};
    /**
     * Inside the stamp rectangle (540..660, 860..940).
     */
    static final int[] STAMP = {600, 900};
    /**
     * Inside the pencil line (140..260, 880..888), which is only 8 px tall.
     */
    static final int[] STAIN = {200, 884};

    /** The cropped page: paper lit unevenly, dark text lines, a red stamp, a faint grey pencil line. */
    static DocumentEnhanceActivity enhanceScreen() throws Exception {
        Bitmap page = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(30, 30, 30));
        // Ten bars, one every 60 px from y=200, each 16 px tall and inset 60 px from both sides.
        for (int y = 200; y < 800; y += 60) {
            canvas.drawRect(60, y, W - 60, y + 16, paint);
        }
        paint.setColor(Color.rgb(200, 40, 40));
        canvas.drawRect(540, 860, 660, 940, paint);
        paint.setColor(Color.rgb(200, 200, 200));
        // The light grey line is the faint mark that background removal should wipe out.
        canvas.drawRect(140, 880, 260, 888, paint);
        Paint light = new Paint();
        // The gradient is multiplied over the whole page, so white paper comes out about 166 grey
        // at x=60 and about 229 at x=740; text mode must lift both above 245.
        light.setShader(new LinearGradient(0, 0, W, 0, Color.rgb(160, 160, 160), Color.rgb(235, 235, 235), Shader.TileMode.CLAMP));
        light.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0, 0, W, H, light);
        String path = AppUtils.getOutputPath("croppedphoto.jpg", true);
        AbxNativeCPPWrapper.setSrcMat(page);
        AbxNativeCPPWrapper.saveSrcMat2File(path, AppUtils.getSaveWidth(), AppUtils.getSaveHeight());

        LaunchHelper.beforeLaunch();
        Intent intent = new Intent(AppUtils.context, DocumentEnhanceActivity.class).putExtra("IMG_PATH", path);
        DocumentEnhanceActivity enhance = Robolectric.buildActivity(DocumentEnhanceActivity.class, intent).setup().get();
        settle(enhance);
        return enhance;
    }

    static void settle(DocumentEnhanceActivity enhance) throws InterruptedException {
        // Idling first runs the work posted by the last action, so that busy has already been set
        // before it is polled.
        shadowOf(Looper.getMainLooper()).idle();
        ScanPhotos.waitFor(() -> !enhance.busy);
        // This fails the test if waitFor gave up while the screen was still busy.
        assertTrue(!enhance.busy);
    }

    static void click(DocumentEnhanceActivity enhance, int id) throws InterruptedException {
        enhance.findViewById(id).performClick();
        settle(enhance);
    }

    /** A point of the page in the preview (the screen-sized copy) or in a full-size image. */
    static int pixel(Bitmap image, int[] at) {
        // Multiplying before dividing keeps integer precision; for example, STAMP on a 400-px-wide
        // preview lands at x = 600*400/800 = 300.
        return image.getPixel(at[0] * image.getWidth() / W, at[1] * image.getHeight() / H);
    }

    static int lum(Bitmap image, int[] at) {
        return AbxNativeCPPWrapper.luminance(pixel(image, at));
    }

    static boolean highlighted(DocumentEnhanceActivity enhance, int id) {
        // A button counts as highlighted when its ColorDrawable background has non-zero alpha; any
        // other background type throws ClassCastException.
        return Color.alpha(((ColorDrawable) enhance.findViewById(id).getBackground()).getColor()) > 0;
    }

    static Bitmap accept(DocumentEnhanceActivity enhance) throws InterruptedException {
        enhance.findViewById(R.id.btn_accept_enhancement).performClick();
        // Accept finishes the activity, so the test waits for isFinishing rather than for busy.
        ScanPhotos.waitFor(enhance::isFinishing);
        assertEquals(DocumentEnhanceActivity.RESULT_OK, shadowOf(enhance).getResultCode());
        String path = shadowOf(enhance).getResultIntent().getStringExtra("IMG_PATH");
        // The result must name the output path built with false, not the true path the page was
        // read from.
        assertEquals(AppUtils.getOutputPath("croppedphoto.jpg", false), path);
        return ScanPhotos.read(path);
    }

    @Test
    public void paperTypesEnhanceThePreviewAndAcceptWritesTheChosenOne() throws Exception {
        DocumentEnhanceActivity enhance = enhanceScreen();
        // text paper first: the paper white all over, the text dark
        Bitmap preview = DocumentEnhanceState.workingBitmap;
        // A width below W shows that the preview is the screen-sized copy and not the full page.
        assertTrue(preview.getWidth() < W);
        assertTrue(lum(preview, PAPER_DIM) > 245 && lum(preview, PAPER_LIGHT) > 245);
        assertTrue(lum(preview, TEXT) < 80);
        assertTrue(highlighted(enhance, R.id.btn_paper_type_text));
        assertEquals(View.VISIBLE, enhance.backRemovalLayout.getVisibility());

        click(enhance, R.id.btn_paper_type_grayscale);
        int stamp = pixel(DocumentEnhanceState.workingBitmap, STAMP);
        // Grayscale mode turns even the red stamp into equal R, G and B.
        assertTrue(Integer.toHexString(stamp), Color.red(stamp) == Color.green(stamp) && Color.green(stamp) == Color.blue(stamp));
        assertTrue(highlighted(enhance, R.id.btn_paper_type_grayscale) && !highlighted(enhance, R.id.btn_paper_type_text));
        assertEquals(View.INVISIBLE, enhance.backRemovalLayout.getVisibility());

        click(enhance, R.id.btn_paper_type_color);
        stamp = pixel(DocumentEnhanceState.workingBitmap, STAMP);
        // Colour mode keeps the stamp red: it was drawn as 200 red against 40 green, and must
        // still differ by more than 80.
        assertTrue(Integer.toHexString(stamp), Color.red(stamp) - Color.green(stamp) > 80);
        assertTrue(highlighted(enhance, R.id.btn_paper_type_color));

        // a save that fails (the page's file can't be written) keeps the screen open for another try
        File page = new File(AppUtils.getOutputPath("croppedphoto.jpg", false));
        // Replacing the output file with a directory of the same name makes the save fail; the
        // file has to be deleted before mkdir can succeed.
        assertTrue(page.delete() && page.mkdir());
        click(enhance, R.id.btn_accept_enhancement);
        assertFalse(enhance.isFinishing());
        // The directory is empty, so delete clears the way for the real save.
        assertTrue(page.delete());

        Bitmap saved = accept(enhance);
        // The saved image is full page size, not preview size.
        assertEquals(W, saved.getWidth());
        assertEquals(H, saved.getHeight());
        stamp = pixel(saved, STAMP);
        assertTrue(Integer.toHexString(stamp), Color.red(stamp) - Color.green(stamp) > 80);
        assertTrue(lum(saved, TEXT) < 80);
        // Colour was the last type chosen, and it is stored as "1".
        assertEquals("1", AppUtils.getStringPref("pref_def_document_enhance_type_last", ""));
    }

    @Test
    public void backgroundRemovalAndPaperColourChangeTheTextPaper() throws Exception {
        DocumentEnhanceActivity enhance = enhanceScreen();
        // Text mode starts with background removal on, so this is the brightness of the pencil
        // line once it has been removed.
        int stainRemoved = lum(DocumentEnhanceState.workingBitmap, STAIN);

        // the slider pulled to the bottom: no background removal, the faint line stays
        AbxVerticalSeekBar slider = enhance.backRemovalSlider;
        long time = SystemClock.uptimeMillis();
        // A press and release at the slider's full height, its bottom, drive this vertical bar to
        // progress 0.
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, slider.getHeight(), 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, slider.getHeight(), 0));
        settle(enhance);
        assertEquals(0, slider.getProgress());
        int stainKept = lum(DocumentEnhanceState.workingBitmap, STAIN);
        // With removal off, the pencil line has to be more than 25 levels darker than it was with
        // removal on.
        assertTrue(stainKept + " / " + stainRemoved, stainKept < stainRemoved - 25);

        enhance.findViewById(R.id.btn_paper_color).performClick();
        // The cream colour is set channel by channel on the picker's R, G and B bars, then
        // confirmed.
        int[] cream = {255, 235, 190};
        for (int i = 0; i < 3; i++) {
            enhance.colorPickerDialog.channels[i].setProgress(cream[i]);
        }
        enhance.colorPickerDialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(enhance);
        // Both bitmaps are obtained while the array is built, so the preview is read before accept
        // finishes the screen.
        for (Bitmap image : new Bitmap[]{DocumentEnhanceState.workingBitmap, accept(enhance)}) {
            int paper = pixel(image, PAPER_LIGHT);
            // Each channel may be off from the chosen cream by at most 7.
            assertTrue(Integer.toHexString(paper), Math.abs(Color.red(paper) - 255) < 8 && Math.abs(Color.green(paper) - 235) < 8
                    && Math.abs(Color.blue(paper) - 190) < 8);
            assertTrue(lum(image, TEXT) < 80);
            // Changing the paper colour doesn't turn removal back on: the pencil line stays darker
            // than it was when removed.
            assertTrue(lum(image, STAIN) < stainRemoved - 25);
        }
    }
}
