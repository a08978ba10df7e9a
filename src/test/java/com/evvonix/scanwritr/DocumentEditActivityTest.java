/*
 * Drives the page editor end to end under Robolectric. open builds a two-page .swrd document from
 * generated .twf pages and light grey images, starts the library on that folder and clicks the
 * first cell of its grid. Each test then works the editor with synthetic touches, toolbar clicks
 * and choices in list dialogs. Child screens are never launched by the system: started builds the
 * activity from the last started intent, giveBack delivers its result to the parent, and idle
 * drains the main looper after each step. Assertions read the editor's fields directly, or decode
 * saved images, previews and exported PDFs and count dark or coloured pixels in them.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.evvonix.scanwritr.pageslider.PageSlider;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import app.pdfexport.TextStyle;
import document.FileTextExtractor;

/**
 * The page editor as the library opens it: a two-page document made for the run (Trip.swrd in the
 * scan folder, light grey pages), opened from the library's grid, edited by taps and drags on the
 * page and the toolbar's buttons, with the screens it starts run on the intents it starts them with.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentEditActivityTest {
    /**
     * scanFolder is the library's documents folder that holds Trip.swrd. work holds the images and
     * .twf pages the document is built from, plus any files a test picks.
     */
    @Rule
    public TemporaryFolder scanFolder = new TemporaryFolder();
    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    /**
     * The library's controller is kept so tests can pause, restart and resume it around the
     * editor. editor and page are replaced every time the document is opened again.
     */
    ActivityController<ScanWritrMain> library;
    DocumentEditActivity editor;
    AbxEditView page;

    /** Each run starts as the app does, at the library's top with no document open (these outlive a test). */
    @Before
    public void noDocumentOpen() {
        AppUtils.setCurrentRelativeFolder("");
        AppUtils.setCurrentDocumentPath(null);
        AppState.setScanDirectory(null);
    }

    /**
     * Writes a solid-colour bitmap as a PNG when the name ends in .png and as a quality-90 JPEG
     * otherwise, so pixel checks meet a single known colour.
     */
    File image(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(work.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The page JSON names its image by bare file name and gives the same 620×877 size. items is
     * spliced into the page object unchanged, so it must be a valid JSON fragment with no trailing
     * comma.
     */
    File page(String name, String items) throws Exception {
        image(name + ".jpg", 620, 877, Color.LTGRAY);
        File twf = new File(work.getRoot(), name + ".twf");
        Files.write(twf.toPath(), ("{\"date\":\"2024-01-01\",\"pages\":[{\"image\":\"" + name + ".jpg\",\"width\":620,\"height\":877,"
                + items + "}]}").getBytes(StandardCharsets.UTF_8));
        return twf;
    }

    /** The library on the scan folder with Trip.swrd, its first page (with these items) opened from the grid. */
    void open(String items) throws Exception {
        // Only the first page gets the caller's items. The second page is always empty, which
        // gives the page slider somewhere to go.
        FileTextExtractor.createSwrdFile(new File(scanFolder.getRoot(), "Trip.swrd"),
                new File[]{page("page1", items), page("page2", "\"texts\":[],\"pens\":[],\"signatures\":[]")}, false);
        AppUtils.setStringPref("pref_documents_dir", scanFolder.getRoot().getAbsolutePath());
        library = Robolectric.buildActivity(ScanWritrMain.class).setup();
        ScanWritrMainTest.settle();
        // Taking the intro intent off the queue means the next getNextStartedActivity in
        // openFromLibrary returns the editor's intent.
        shadowOf(library.get()).getNextStartedActivity(); // the first start's intro
        openFromLibrary();
    }

    void open() throws Exception {
        open("\"texts\":[],\"pens\":[],\"signatures\":[]");
    }

    void openFromLibrary() throws Exception {
        // The grid's layout, asked for while the editor was in front, is done as the screen shows.
        View window = library.get().getWindow().getDecorView();
        // Both specs are EXACTLY at the window's current size. Without this layout pass the grid
        // would have no child views and getChildAt(0) would return null.
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        ((ViewGroup) library.get().findViewById(R.id.gvLibrary)).getChildAt(0).performClick();
        ScanWritrMainTest.settle();
        // The editor is built from the very intent the grid click started, so it opens with the
        // extras the library chose.
        editor = started(library.get(), DocumentEditActivity.class);
        page = editor.editView;
        // The library is paused and stopped as it would be while the editor covers it.
        // backToLibrary brings it back.
        library.pause().stop();
    }

    /** The editor's result handed to the library, which comes to the front again. */
    void backToLibrary() throws Exception {
        // The result is delivered after restart but before start and resume, so the library has
        // handled it before it shows again.
        library.restart();
        giveBack(library.get(), editor);
        library.start().resume().visible();
        ScanWritrMainTest.settle();
    }

    /** The screen from started last, running. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // The class is checked first. The activity is then built through setup (create, start,
        // resume) from the same intent, so it reads the extras it would get on a device.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the finished child's result to the screen that started it. */
    static void giveBack(Activity to, Activity child) {
        // The child must already have finished. Its own intent is passed as the request intent so
        // Robolectric can match the result to the earlier start.
        assertTrue(child.isFinishing());
        shadowOf(to).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static void idle() {
        // Clicks and results post work to the main handler, and nothing queued there runs until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    /** Picks the item at which of the list dialog shown last. */
    static void choose(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle();
    }

    static void drag(View view, int x, int y, int toX, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 10 ms apart each cover a fifth of the way, using integer division. For
        // example, x from 40 to 280 steps through 88, 136, 184, 232 and 280.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 5, y + (toY - y) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    static void tap(View view, int x, int y) {
        // A tap is a drag of length zero: a down, five moves in place and an up, so it still comes
        // as one full gesture.
        drag(view, x, y, x, y);
    }

    /** Draws the page as the screen does (the first frame of a size only asks for a render). */
    void draw() {
        // The frame is thrown away. Only what drawing leaves behind in the view is wanted.
        Bitmap frame = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(frame));
        page.draw(new Canvas(frame));
    }

    /** A new text typed at (x, y) on the screen. */
    TextStyle addText(int x, int y, String text) {
        // The text tool has to be chosen before the tap so that the tap opens a new text there.
        // The typed text goes into the view's editable, and the last entry of textStyles is the
        // text just made, returned before it is accepted.
        click(R.id.btn_toolbar_add_text);
        tap(page, x, y);
        page.getText().append(text);
        return page.textStyles.get(page.textStyles.size() - 1);
    }

    /** A signature drawn on the signature screen, which the editor started. */
    void drawSignature() {
        // The stroke across drawView enables the accept item, and giveBack hands the finished
        // signature to the editor.
        NewSignatureActivity signing = started(editor, NewSignatureActivity.class);
        drag(signing.drawView, 40, 60, 220, 100);
        shadowOf(signing).clickMenuItem(R.id.menuAccept);
        giveBack(editor, signing);
    }

    static int darkPixels(Bitmap bitmap, Rect area) {
        // Only pixels whose red channel is below 128 are counted, and the loops are clipped to the
        // bitmap. On the light grey pages (red 204) any such pixel is ink.
        int count = 0;
        for (int x = Math.max(0, area.left); x < Math.min(bitmap.getWidth(), area.right); x++) {
            for (int y = Math.max(0, area.top); y < Math.min(bitmap.getHeight(), area.bottom); y++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A bold text of size 60 at (100, 60), a drawn signature and a pen stroke put on the page, and the page saved. */
    void editAndSave() throws Exception {
        // The text is placed first, then its properties, then the signature and the pen, each
        // accepted before the next tool starts. The output button saves, and settle waits for that
        // save to finish.
        addText(100, 60, "Hello");
        click(R.id.btn_show_font_settings);
        TextPropertiesActivity properties = started(editor, TextPropertiesActivity.class);
        properties.boldCheckBox.performClick();
        properties.sizeEditText.setText("60");
        properties.finish(); // Back (Robolectric's Back skips the screen's own finish())
        giveBack(editor, properties);
        click(R.id.btn_accept_new_text);

        click(R.id.btn_toolbar_signature);
        // In the signature list, item 0 leads to the signature screen, item 1 starts a pen stroke
        // and item 2 a marker (see the marker test).
        choose(0);
        drawSignature();

        click(R.id.btn_toolbar_signature);
        choose(1);
        // One horizontal pen stroke along y 300 from x 40 to x 280.
        drag(page, 40, 300, 280, 300);
        click(R.id.btn_accept_new_pen_marker);

        click(R.id.btn_toolbar_output);
        ScanWritrMainTest.settle();
    }

    /** A picture of a red and a yellow half, picked in the file chooser (as its content) and placed on the page. */
    void placePicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Canvas right = new Canvas(picture);
        // The clip limits drawColor to the right half, so the picture is red on x 0 to 99 and
        // yellow on x 100 to 199.
        right.clipRect(100, 0, 200, 100);
        right.drawColor(Color.YELLOW);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://com.example.files/picture");
        // The picture exists only as a content stream, so the editor has to read it through the
        // content resolver rather than as a file path.
        shadowOf(editor.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        click(R.id.btn_insert_image);
        // The picker is never run. Its request intent is taken from the queue and answered at once
        // with the content URI.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    /** The picked picture, read from where the page keeps it. */
    static void assertPicture(SignatureItem item) {
        // The sample points (10, 50) and (190, 50) lie in the red half and the yellow half. Exact
        // equality needs the stored copy to be lossless, and the picture test finds it kept as a
        // PNG.
        Bitmap picture = BitmapFactory.decodeFile(item.path);
        assertEquals(Color.RED, picture.getPixel(10, 50));
        assertEquals(Color.YELLOW, picture.getPixel(190, 50));
    }

    /** The text, the signature and both halves of the picture show on the page of an export (found as the grey around them, at the page's size). */
    static void assertEdited(Bitmap export, TextStyle text, SignatureItem signature) {
        int[] pixels = new int[export.getWidth() * export.getHeight()];
        export.getPixels(pixels, 0, export.getWidth(), 0, 0, export.getWidth(), export.getHeight());
        // The rectangle starts inverted (left at the width, right at 0) so the first grey pixel
        // sets it. It ends up bounding every pixel within 20 of 204 in red and blue, which is the
        // light grey of the page.
        Rect grey = new Rect(export.getWidth(), export.getHeight(), 0, 0);
        for (int i = 0; i < pixels.length; i++) {
            if (Math.abs(Color.red(pixels[i]) - 204) < 20 && Math.abs(Color.blue(pixels[i]) - 204) < 20) {
                grey.union(i % export.getWidth(), i / export.getWidth());
            }
        }
        // The grey area is cropped and scaled back to 620×877, so the editor's page coordinates
        // (the text offset and the signature bounds) can be used on exports of any resolution.
        Bitmap shown = Bitmap.createScaledBitmap(Bitmap.createBitmap(export, grey.left, grey.top, grey.width(), grey.height()), 620, 877, true);
        // A size-60 text is looked for in the 60×60 square that ends at its offset, the area the
        // text covers above that point.
        assertTrue(darkPixels(shown, new Rect(text.offset.x, text.offset.y - 60, text.offset.x + 60, text.offset.y)) > 50);
        assertTrue(darkPixels(shown, signature.getBounds()) > 50);
        int red = 0, yellow = 0;
        for (int x = 0; x < 620; x++) {
            for (int y = 0; y < 877; y++) {
                int p = shown.getPixel(x, y);
                // A pixel counts as red when red is above 200 and green and blue are below 80, and
                // as yellow when red and green are above 200 and blue is below 80. More than 100
                // of each shows that both halves were exported.
                red += Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80 ? 1 : 0;
                yellow += Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) < 80 ? 1 : 0;
            }
        }
        assertTrue(red + " red, " + yellow + " yellow", red > 100 && yellow > 100);
    }

    static Bitmap pdfPage(byte[] pdf) throws Exception {
        // The PDF is loaded from bytes and page 0 is rendered at 100 DPI as a desktop image. It
        // goes through PNG bytes to become an Android bitmap the pixel helpers can read.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new PDFRenderer(document).renderImageWithDPI(0, 100), "png", png);
            return BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        }
    }

    @Test
    public void textSignatureAndPenAreSavedAndThePageReopensWithThemInItsImage() throws Exception {
        open();
        editAndSave();
        assertEquals(editor.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
        // Going back and then reopening from the library makes the checks below read the page from
        // disk, not from the editor's memory.
        editor.getOnBackPressedDispatcher().onBackPressed();
        backToLibrary();
        openFromLibrary();

        TextStyle text = page.textStyles.get(0);
        assertEquals("Hello", text.label);
        assertTrue(text.getFont().bold);
        assertEquals(60, text.getFont().size);
        SignatureItem signature = page.signatures.get(0);
        assertEquals(2, signature.type);
        assertFalse(signature.drawing.strokes.isEmpty());
        AbxEditPenMarker pen = page.pens.get(0);
        assertFalse(pen.isMarker());
        assertEquals(1, pen.strokes.size());

        // The document's preview file is the page image with the edits drawn in, so text,
        // signature and pen are looked for there.
        Bitmap image = BitmapFactory.decodeFile(AppUtils.getPreviewFile(new File(editor.documentPath), false).getPath());
        Rect penArea = pen.getBounds();
        // A negative inset grows the bounds by the pen width on every side, so the stroke's
        // thickness falls inside the area that is counted.
        penArea.inset(-pen.width, -pen.width);
        assertTrue(darkPixels(image, new Rect(text.offset.x, text.offset.y - 60, text.offset.x + 60, text.offset.y)) > 100);
        assertTrue(darkPixels(image, signature.getBounds()) > 100);
        assertTrue(darkPixels(image, penArea) > 100);
        // Rows from 0 down to 70 above the offset, past the 60-pixel text with a 10-pixel margin,
        // must hold no ink at all.
        assertEquals(0, darkPixels(image, new Rect(0, 0, 620, text.offset.y - 70)));
    }

    @Test
    public void textIsAddedMovedAndEdited() throws Exception {
        open();
        TextStyle text = addText(100, 60, "Hello");
        click(R.id.btn_accept_new_text);
        // The page is drawn before the tap on the new text.
        draw();

        // The point (110, 55) lies inside the text placed at (100, 60), and the tap selects it,
        // which shows toolbar child 6.
        tap(page, 110, 55);
        assertEquals(6, editor.toolbarFlipper.getDisplayedChild());
        Point before = new Point(text.offset);
        // The drag moves 40 screen pixels right and 95 down. The offset moves by that delta
        // divided by zoom, for example 80 and 190 at a zoom of 0.5, within 3.
        drag(page, 110, 55, 150, 150);
        float zoom = ((AbxZoomableImageViewWithBugFix) editor.backgroundView).zoom;
        assertEquals(40 / zoom, text.offset.x - before.x, 3);
        assertEquals(95 / zoom, text.offset.y - before.y, 3);

        ((ViewGroup) editor.toolbarFlipper.getChildAt(6)).getChildAt(1).performClick(); // Edit
        // Editing keeps the same TextStyle: the label grows, no second text appears and the
        // document becomes dirty.
        page.getText().append(" world");
        click(R.id.btn_accept_new_text);
        assertEquals("Hello world", text.label);
        assertEquals(1, page.textStyles.size());
        assertTrue(editor.documentDirty);
    }

    @Test
    public void textPropertiesSetBoldItalicColourSizeAndFont() throws Exception {
        open();
        TextStyle text = addText(100, 60, "Hello");
        click(R.id.btn_show_font_settings);
        TextPropertiesActivity properties = started(editor, TextPropertiesActivity.class);
        // The properties screen opens showing the text's current size.
        assertEquals(String.valueOf(text.getFont().size), properties.sizeEditText.getText().toString());

        properties.boldCheckBox.performClick();
        properties.italicCheckBox.performClick();
        properties.colorButton.performClick();
        // Only channel 0 is set to 200 and the others stay 0, which gives the rgb(200, 0, 0)
        // checked below.
        properties.colorPicker.channels[0].setProgress(200);
        properties.colorPicker.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        properties.sizeEditText.setText("48");
        properties.fontButton.performClick();
        // Font 0 of the list shows as "Sans Serif" on the button and becomes the text's font name.
        choose(0);
        String font = properties.fontButton.getText().toString();
        properties.finish(); // Back (Robolectric's Back skips the screen's own finish())
        giveBack(editor, properties);
        click(R.id.btn_accept_new_text);

        assertTrue(text.getFont().bold);
        assertTrue(text.getFont().italic);
        assertEquals(Color.rgb(200, 0, 0), text.getFont().color);
        assertEquals(48, text.getFont().size);
        assertEquals("Sans Serif", font);
        assertEquals(font, text.getFont().name);
    }

    @Test
    public void cancelledPropertiesLeaveTheTextAsItWas() throws Exception {
        open();
        TextStyle text = addText(100, 60, "Hello");
        int size = text.getFont().size;
        click(R.id.btn_show_font_settings);
        TextPropertiesActivity properties = started(editor, TextPropertiesActivity.class);
        properties.boldCheckBox.performClick();
        // An empty size makes the result RESULT_CANCELED, and then even the bold click is dropped:
        // the label, the bold flag and the size all stay as they were.
        properties.sizeEditText.setText("");
        properties.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(properties).getResultCode());
        giveBack(editor, properties);
        click(R.id.btn_accept_new_text);

        assertEquals("Hello", text.label);
        assertFalse(text.getFont().bold);
        assertEquals(size, text.getFont().size);
    }

    @Test
    public void signatureFromTheCameraOrGalleryIsCroppedAndPlaced() throws Exception {
        open();
        click(R.id.btn_toolbar_signature);
        choose(0);
        NewSignatureActivity signing = started(editor, NewSignatureActivity.class);

        // The camera permission is granted first so that the snap button goes on to start the
        // camera screen.
        shadowOf(signing.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        signing.snapButton.performClick();
        Intent camera = shadowOf(signing).getNextStartedActivity();
        assertEquals(DocumentSnapActivity.class.getName(), camera.getComponent().getClassName());
        // The camera's answer is a 300×200 photo with IMG_ROTATE 90. After settling, the preview
        // is 200 wide because the photo was turned upright.
        shadowOf(signing).receiveResult(camera, Activity.RESULT_OK, new Intent()
                .putExtra("IMG_PATH", image("photo.jpg", 300, 200, Color.DKGRAY).getPath()).putExtra("IMG_ROTATE", 90));
        ScanWritrMainTest.settle();
        assertEquals(1, signing.vfMain.getDisplayedChild());
        assertEquals(200, signing.signaturePreview.bitmap.getWidth()); // turned upright

        signing.galleryButton.performClick();
        Intent gallery = shadowOf(signing).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Nothing is registered for this content URI, so opening it fails: the error dialog shows
        // and the camera's picture stays in the preview.
        shadowOf(signing).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/ink.png")));
        assertTrue(ScanWritrMainTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(signing.getString(R.string.error_unable_to_open_image)));
        assertEquals(200, signing.signaturePreview.bitmap.getWidth()); // the camera's picture stays
        signing.galleryButton.performClick();
        gallery = shadowOf(signing).getNextStartedActivity();
        // A file URI that can be read replaces the preview with the 400×100 blue picture.
        shadowOf(signing).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("ink.png", 400, 100, Color.BLUE))));
        ScanWritrMainTest.settle();
        assertEquals(400, signing.signaturePreview.bitmap.getWidth());
        shadowOf(signing).clickMenuItem(R.id.menuAccept);
        ScanWritrMainTest.settle();
        giveBack(editor, signing);

        SignatureItem placed = page.signatures.get(0);
        // The placed item is type 0 and shows blue at (200, 50), and the signature image has been
        // saved where AppUtils says it belongs.
        assertEquals(0, placed.type);
        assertEquals(Color.BLUE, placed.getBitmap().getPixel(200, 50));
        assertTrue(new File(AppUtils.getSignatureImagePath(false)).exists());
        assertTrue(editor.documentDirty);
    }

    @Test
    public void emptySignatureCannotBeAcceptedAndAddsNothing() throws Exception {
        open();
        click(R.id.btn_toolbar_signature);
        choose(0);
        NewSignatureActivity signing = started(editor, NewSignatureActivity.class);
        // Accept is disabled while the pad is empty, enabled after a stroke, and disabled again
        // once undo removes that stroke.
        assertFalse(shadowOf(signing).getOptionsMenu().findItem(R.id.menuAccept).isEnabled());
        drag(signing.drawView, 40, 60, 220, 100);
        assertTrue(shadowOf(signing).getOptionsMenu().findItem(R.id.menuAccept).isEnabled());
        shadowOf(signing).clickMenuItem(R.id.menuUndo);
        idle();
        assertFalse(shadowOf(signing).getOptionsMenu().findItem(R.id.menuAccept).isEnabled());

        // Leaving through home returns nothing: the page gets no signature and stays clean.
        shadowOf(signing).clickMenuItem(android.R.id.home);
        giveBack(editor, signing);
        assertTrue(page.signatures.isEmpty());
        assertFalse(editor.documentDirty);
    }

    @Test
    public void replacingTheSelectedSignatureWithADrawnOneLeavesTheOthers() throws Exception {
        String first = image("first.png", 100, 50, Color.BLUE).getPath();
        String second = image("second.png", 100, 50, Color.RED).getPath();
        // Two type-1 signatures are given, each a 100×50 image, at (100, 100) and at (300, 600).
        open("\"texts\":[],\"pens\":[],\"signatures\":[{\"path\":\"" + first + "\",\"type\":1,\"x\":100,\"y\":100,\"scaleX\":1,\"scaleY\":1},"
                + "{\"path\":\"" + second + "\",\"type\":1,\"x\":300,\"y\":600,\"scaleX\":1,\"scaleY\":1}]");
        // (150, 125) is the centre of the first image, at 100 + 50 and 100 + 25, mapped to screen
        // coordinates for the tap that selects it.
        Point onFirst = page.toScreenPoint(new Point(150, 125));
        tap(page, onFirst.x, onFirst.y);
        assertEquals(3, editor.toolbarFlipper.getDisplayedChild());

        // With the first signature selected, drawing a new one replaces only that item. It becomes
        // type 2, and the second keeps its type 1 and its path.
        click(R.id.btn_show_signature_settings);
        drawSignature();
        assertEquals(2, page.signatures.get(0).type);
        assertEquals(1, page.signatures.get(1).type);
        assertEquals(second, page.signatures.get(1).path);
    }

    @Test
    public void pictureFromFilesIsPlacedAndOtherFilesAreRefused() throws Exception {
        open();
        click(R.id.btn_insert_image);
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A 1200×1600 red JPEG is picked by file URI. The item is stored as a PNG and shrunk so
        // that its on-screen height is at most a third of the view, plus one pixel for rounding.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("photo.jpg", 1200, 1600, Color.RED))));
        idle();
        SignatureItem picture = page.signatures.get(0);
        assertEquals(0, picture.type);
        assertTrue(picture.path.endsWith(".png"));
        float zoom = ((AbxZoomableImageViewWithBugFix) editor.backgroundView).zoom;
        assertTrue(picture.getBounds().height() * zoom <= page.getHeight() / 3 + 1);
        assertEquals(3, editor.toolbarFlipper.getDisplayedChild());

        File notes = work.newFile("notes.txt");
        click(R.id.btn_insert_image);
        // A text file is refused: the item count stays 1 and the only-images message is shown.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        idle();
        assertEquals(1, page.signatures.size());
        assertTrue(ScanWritrMainTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(editor.getString(R.string.only_images_allowed)));
    }

    @Test
    public void exportsFromTheLibraryShowWhatTheEditorPutOnThePage() throws Exception {
        // The file provider is set up before the document is opened.
        ExportTest.newFileProvider();
        open();
        placePicture();
        editAndSave();
        TextStyle text = page.textStyles.get(0);
        // The picture was placed first and sits at index 0, so the drawn signature is at index 1.
        SignatureItem signature = page.signatures.get(1);
        editor.getOnBackPressedDispatcher().onBackPressed();
        backToLibrary();
        ScanWritrMain main = library.get();
        ExportTest.installShareApp(main);
        ((GalleryItemView) ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0)).checkView.performClick();

        // Three export paths are checked: opening in an app (choice 0 of the list) gives a PDF
        // URI, gallery gives a JPEG, and fax gives a PDF file path in the FILENAME extra.
        ExportTest.share(main, R.id.shareOpen);
        ExportTest.pick(0);
        assertEdited(pdfPage(ExportTest.read(ExportTest.started(main).getData())), text, signature);
        ExportTest.share(main, R.id.shareGallery);
        assertEdited(BitmapFactory.decodeFile(ExportTest.exported(".jpg").get(0).getPath()), text, signature);
        ExportTest.share(main, R.id.shareFax);
        assertEdited(pdfPage(Files.readAllBytes(new File(ExportTest.started(main).getStringExtra("FILENAME")).toPath())), text, signature);
    }

    @Test
    public void placedPictureIsKeptInTheDocumentWhereverItIsOpened() throws Exception {
        open();
        placePicture();
        // The page is saved and the editor left before the cache is emptied, so the reopened page
        // must find the picture outside the cache.
        click(R.id.btn_toolbar_output);
        ScanWritrMainTest.settle();
        editor.getOnBackPressedDispatcher().onBackPressed();
        backToLibrary();
        // Android empties the app's cache.
        AppUtils.deleteRecursively(editor.getCacheDir());
        openFromLibrary();
        assertPicture(page.signatures.get(0));

        // A fresh start on a second scan folder holding a copy of the document, the first one gone.
        editor.getOnBackPressedDispatcher().onBackPressed();
        backToLibrary();
        library.get().getOnBackPressedDispatcher().onBackPressed();
        ScanWritrMainTest.settle();
        File second = work.newFolder("second");
        // Only the copied .swrd file moves. The first folder is deleted, so the picture must come
        // from inside the document.
        Files.copy(new File(scanFolder.getRoot(), "Trip.swrd").toPath(), new File(second, "Trip.swrd").toPath());
        AppUtils.deleteRecursively(scanFolder.getRoot());
        // The shared state is cleared as at the start of a test, so the new library opens fresh on
        // the second folder.
        noDocumentOpen();
        AppUtils.setStringPref("pref_documents_dir", second.getAbsolutePath());
        library = Robolectric.buildActivity(ScanWritrMain.class).setup();
        ScanWritrMainTest.settle();
        openFromLibrary();
        assertPicture(page.signatures.get(0));
    }

    @Test
    public void markerDrawsInItsColourAndTheEraserWhitensThePageImage() throws Exception {
        open();
        click(R.id.btn_toolbar_signature);
        choose(2);
        // The colour button opens the marker colour panel. Green is then applied as argb(128, 0,
        // 255, 0), a half-transparent green.
        click(R.id.btnMarkerColor1);
        assertEquals(View.VISIBLE, editor.markerColorPanel.getVisibility());
        click(R.id.btn_green_marker);
        drag(page, 40, 100, 280, 100);
        click(R.id.btn_accept_new_pen_marker);
        AbxEditPenMarker marker = page.pens.get(0);
        assertTrue(marker.isMarker());
        assertEquals(Color.argb(128, 0, 255, 0), marker.color);

        // The eraser shows toolbar child 7. One stroke along y 250 is accepted and saved before
        // the page image is read.
        click(R.id.btn_toolbar_erasebg);
        assertEquals(7, editor.toolbarFlipper.getDisplayedChild());
        drag(page, 40, 250, 280, 250);
        click(R.id.btn_accept_new_eraser);
        click(R.id.btn_toolbar_output);
        ScanWritrMainTest.settle();

        Bitmap image = BitmapFactory.decodeFile(editor.imagePath);
        // The middle of the erased stroke must be near white (red above 240), while a point 100
        // page pixels below keeps the grey (red below 220, against 204).
        Point erased = page.toDocumentPoint(new Point(160, 250));
        assertTrue(Color.red(image.getPixel(erased.x, erased.y)) > 240);
        assertTrue(Color.red(image.getPixel(erased.x, erased.y + 100)) < 220);
    }

    @Test
    public void pageSliderGoesToAnotherPageAfterSavingThisOne() throws Exception {
        open();
        click(R.id.btn_toolbar_signature);
        choose(1);
        drag(page, 40, 300, 280, 300);
        click(R.id.btn_accept_new_pen_marker);
        // the page file can't be written for a while (a disk error): the move fails, the pen stays to be saved
        File twf = new File(editor.documentPath);
        byte[] saved = Files.readAllBytes(twf.toPath());
        // A directory in place of the page file makes the save fail. Next page then shows the save
        // error toast, and the old bytes are written back afterwards.
        assertTrue(twf.delete() && twf.mkdir());
        click(R.id.ibNextPage);
        ScanWritrMainTest.settle();
        assertEquals(editor.getString(R.string.error_save_file), ShadowToast.getTextOfLatestToast());
        assertTrue(twf.delete());
        Files.write(twf.toPath(), saved);

        PageSlider slider = editor.pageSlider;
        View thumb = slider.thumbLayout;
        // Dragging the thumb from its centre to the slider's right end goes to the last page,
        // page2, which has no pens.
        int y = thumb.getTop() + thumb.getHeight() / 2;
        drag(slider, thumb.getLeft() + thumb.getWidth() / 2, y, slider.getWidth() - 1, y);
        ScanWritrMainTest.settle();
        assertTrue(editor.documentPath.endsWith("page2.twf"));
        assertEquals("2", slider.currentPageView.getText().toString());
        assertTrue(page.pens.isEmpty());

        // A tap on the thumb opens the go-to dialog. Going back to page 1 finds the pen, which
        // shows that the move to page 2 saved it once the file could be written.
        tap(slider, thumb.getLeft() + thumb.getWidth() / 2, y);
        AlertDialog goTo = (AlertDialog) ShadowDialog.getLatestDialog();
        goTo.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // page 1, as the box starts
        ScanWritrMainTest.settle();
        assertTrue(editor.documentPath.endsWith("page1.twf"));
        assertEquals(1, page.pens.size());
    }

    /** Fingers at (x, y) pairs. */
    static MotionEvent touch(long t, int action, float... xy) {
        // Pointer ids run from 0 to n - 1, one for each (x, y) pair. The event has no meta or
        // button state, precision 1, and device, edge flags, source and flags all 0.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(t, t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aPinchOrACancelledTouchAddsNoText() throws Exception {
        open();
        click(R.id.btn_toolbar_add_text);
        long t = SystemClock.uptimeMillis();
        // The pointer index 1 is shifted into the action's index bits, so POINTER_DOWN and
        // POINTER_UP below refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        page.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
        // A second finger joins, both move, the second leaves, and the first lifts 1 pixel away
        // from where it went down. This pinch must not place a text.
        page.dispatchTouchEvent(touch(t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 100, 100, 150, 150));
        page.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 100, 100, 400, 400));
        page.dispatchTouchEvent(touch(t + 30, MotionEvent.ACTION_POINTER_UP | second, 100, 100, 400, 400));
        page.dispatchTouchEvent(touch(t + 40, MotionEvent.ACTION_UP, 101, 100));
        idle();
        assertTrue(page.textStyles.isEmpty());

        page.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_DOWN, 100, 100));
        // A down followed by a cancel must not place a text either.
        page.dispatchTouchEvent(touch(t + 60, MotionEvent.ACTION_CANCEL, 100, 100));
        idle();
        assertTrue(page.textStyles.isEmpty());
    }

    @Test
    public void aNewPageShowsItsMenuAndItsCaretStopsWithTheEditor() throws Exception {
        // The editor is started straight from an image path, not from the library. The menu must
        // still offer the item with the extract-text title.
        Intent intent = new Intent(AppUtils.context, DocumentEditActivity.class).putExtra("IMG_PATH", image("new.jpg", 620, 877, Color.LTGRAY).getPath());
        ActivityController<DocumentEditActivity> newPage = Robolectric.buildActivity(DocumentEditActivity.class, intent).setup();
        idle();
        Menu menu = ((Toolbar) newPage.get().findViewById(R.id.toolbar_top)).getMenu();
        assertEquals(newPage.get().getString(R.string.extract_text_page_content), menu.findItem(R.id.mnPageText).getTitle().toString());

        // The blink thread is read before destroy. After a join of up to 2 seconds it must have
        // stopped.
        Thread caret = newPage.get().editView.blinkThread;
        newPage.pause().stop().destroy();
        caret.join(2000);
        assertFalse(caret.isAlive());
    }

    @Test
    public void categoryDialogStampsTheChosenCategoryOnThePage() throws Exception {
        open("\"texts\":[{\"text\":\"\",\"label\":\"Invoice\",\"font\":\"Sans Serif\",\"color\":0,\"size\":30,\"bold\":false,"
                + "\"italic\":false,\"bounds\":[0,0,0,0],\"padding\":[0,0,0,0],\"offset\":[50,800]}],\"pens\":[],\"signatures\":[]");
        // Opening through editDocument with true shows the category list. Choosing item 1 adds a
        // second text with that category's label, selects it (toolbar child 6) and marks the page
        // dirty.
        library.get().editDocument(editor.documentPath, true); // as for a page just scanned
        editor = started(library.get(), DocumentEditActivity.class);
        page = editor.editView;
        choose(1);

        assertEquals(2, page.textStyles.size());
        assertEquals("Møte", page.textStyles.get(1).label);
        assertEquals(1, page.selectedText);
        assertEquals(6, editor.toolbarFlipper.getDisplayedChild());
        assertTrue(editor.documentDirty);
    }

    @Test
    public void menuActionsSaveThePageAndReturnToTheLibraryWhichRunsThem() throws Exception {
        open();
        Intent opened = editor.getIntent();
        // items and actions are matched by index. Each menu item must finish the editor with
        // RESULT_OK, its ACTION string and the page path.
        int[] items = {R.id.mnShare, R.id.mnShareFax, R.id.mnSharePrint, R.id.mnShareEmail, R.id.mnPageText, R.id.mnOrganizePages, R.id.mnCrop};
        String[] actions = {"SHARE", "FAX", "PRINT", "MAIL", "OCR", "ORGANIZE", "CROP"};
        for (int i = 0; i < items.length; i++) {
            // Only the first pass adds the pen. Later passes rebuild the editor from the same
            // intent, so the one pen each time shows that the first menu action saved the page.
            if (i > 0) {
                editor = Robolectric.buildActivity(DocumentEditActivity.class, opened).setup().get();
                page = editor.editView;
            } else {
                click(R.id.btn_toolbar_signature);
                choose(1);
                drag(page, 40, 300, 280, 300);
                click(R.id.btn_accept_new_pen_marker);
            }
            shadowOf(editor).clickMenuItem(items[i]);
            ScanWritrMainTest.settle();
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
            assertEquals(actions[i], shadowOf(editor).getResultIntent().getStringExtra("ACTION"));
            assertEquals(editor.documentPath, shadowOf(editor).getResultIntent().getStringExtra("IMG_PATH"));
            assertEquals(1, page.pens.size());
        }

        // The last result, CROP, goes back to the library, which must start the crop screen with
        // TWF_FILE set to the page's path.
        library.restart();
        giveBack(library.get(), editor);
        Intent crop = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(DocumentCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(editor.documentPath, crop.getStringExtra("TWF_FILE"));
    }
}
