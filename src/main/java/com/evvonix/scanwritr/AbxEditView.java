/*
 * Edits annotations over a zoomable page image: text items, pen and marker strokes, and
 * signatures, each kept in its own list and drawn by onDraw in the order signatures, strokes,
 * texts, then selection highlights and the caret. Touches arrive in onTouchEvent, which drags the
 * selected item, extends a stroke, erases, or hands the event to the zoom view for panning and
 * pinching. On release it passes the whole gesture to handleTouch, which treats short gestures as
 * taps that select items or place text. Hit tests and point conversions read the zoom view's
 * matrix, so a document point d appears on screen at d times the scale plus the translation. While
 * a text is edited (mode 2) the watcher mirrors the field's content into that item's text, and the
 * label changes only when the edit is committed. setEditor, setZoomView and setPageSize must be
 * called before touches and drawing take effect.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import export.DocumentExporter;
import model.TextFont;
import app.pdfexport.TextStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the platform editable text view so that the soft keyboard, the selection and the input
 * filter drive typing. onDraw below never calls the superclass, so the field's own content is not
 * painted; only the annotation layers are.
 */
public class AbxEditView extends AppCompatEditText {
    /**
     * Hosting activity. Many methods check it for null, but addText, addTextAt, requestRedraw,
     * startEraser, setPenColor and adjustWidth call it directly, so it must be set before those
     * run.
     */
    public DocumentEditActivity editor = null;
    public Context context = null;
    /**
     * Text items in drawing order. Later items are painted over earlier ones, and the hit tests
     * scan from the end so that the topmost item wins.
     */
    public List<TextStyle> textStyles = new ArrayList();
    /**
     * Held as Object and cast to one of two zoom view classes, chosen by the AppUtils renderer
     * switch. While it is null, hit tests return -1, point conversions return their input and
     * onTouchEvent ignores touches.
     */
    public Object zoomView = null;
    /**
     * Elapsed-realtime milliseconds of the last throttled signature move, advanced by
     * moveSignatureNow.
     */
    public long lastUpdateTime = SystemClock.elapsedRealtime();
    /**
     * Set by requestRedraw and cleared by drawTextSelection on the next frame, which then scrolls
     * the selected text into view.
     */
    public boolean pendingScroll = false;

    /**
     * True once the current pen or marker session has added a stroke. A later ACTION_DOWN then
     * calls startStroke on that last stroke instead of adding a new one, and cancelPenStroke
     * removes it.
     */
    public boolean strokeStarted = false;
    /**
     * Set by pauseDrawing and cleared by resumeDrawing; onDraw returns early while it is true.
     */
    public boolean suppressDraw = false;
    /**
     * When true, drawTexts makes each text's bounds span the full width, so drawCaret places the
     * caret at the end. When false, the bounds stop at the width of the prefix before the
     * selection start.
     */
    public boolean caretAtEnd = true;
    /**
     * Last canvas size seen by onDraw. A change skips that frame and asks the editor to apply the
     * view matrix again.
     */
    public int canvasWidth;
    public int canvasHeight;
    public Paint textPaint = new Paint(); // Paint used to draw the texts
    public Paint outlinePaint = new Paint();
    public Paint areaPaint = new Paint();
    /**
     * Reassigned for every item drawn by drawTexts, so caretIndexAt reads the value left by the
     * last item drawn.
     */
    public float textScale = 1;// Last used text scale
    /**
     * Translucent tinted fill and 2dp tinted outline for selection rectangles; drawPens also
     * passes both to every stroke's draw call.
     */
    public Paint fillHighlight,strokeHighlight;
    public Paint caretPaint;
    /**
     * Flipped every 500 ms by the blink thread while a text is being edited; drawCaret draws only
     * when it is true.
     */
    public boolean caretVisible;
    public int penColor = AbxEditPenMarker.DEFAULT_PEN_COLOR;
    public int markerColor = AbxEditPenMarker.DEFAULT_MARKER_COLOR;
    /**
     * -1 means no width chosen yet, so a new stroke derives its width from the view height and
     * zoom. adjustWidth stores the last width set for each kind.
     */
    public int penWidth = -1;
    public int markerWidth = -1;

    /**
     * Chosen by startMarker and startPen; it decides whether new strokes are markers or pens, and
     * which stored color and width they take.
     */
    public boolean markerMode;

    public int mode = 0;// 0 : normal, 1: creating text, 2: editing text, 3: pen/marker, 4: eraser
    /**
     * Indexes into textStyles, with -1 meaning none. selectedText is the highlighted item;
     * editingText is the item whose text mirrors the field. Both point at the same item while in
     * mode 2.
     */
    public int selectedText = -1,editingText = -1;
    /**
     * Set on ACTION_DOWN when the touch hits the already selected item in mode 0. ACTION_MOVE then
     * drags that item instead of scrolling the page.
     */
    public boolean movingText = false;
    /**
     * Screen point of the last ACTION_DOWN, handed to handleTouch on ACTION_UP as the start of the
     * gesture.
     */
    public int downX, downY;
    /**
     * Set when a second finger goes down and reset on the next ACTION_DOWN; while it is set, the
     * release is not treated as a tap.
     */
    public boolean multiTouch = false;
    public boolean movingPen = false;
    public boolean movingSignature = false;
    public List<AbxEditPenMarker> pens = new ArrayList<AbxEditPenMarker>();
    public int selectedPen = -1;
    /**
     * Number of erased paths, read from the zoom view when erasing ends, and handed back to
     * restoreErased by undoErase.
     */
    public int erasedCount = 0;
    public List<SignatureItem> signatures = new ArrayList<SignatureItem>();
    public int selectedSignature = -1;
    /**
     * View size in pixels from onSizeChanged; used for scroll targets and for default stroke and
     * eraser sizes.
     */
    public int viewWidth = 0, viewHeight = 0;
    /**
     * Page size in document units from setPageSize. It sizes automatic and default text and clamps
     * new lines to the page bottom.
     */
    public long pageWidth = 0, pageHeight = 0;
    /**
     * Distance between the finger and the dragged item's screen anchor at ACTION_DOWN, so the item
     * does not jump under the finger. Anchor (100,200) and down at (110,230) give (10,30); a move
     * to (150,260) then puts the anchor at (140,230).
     */
    public int dragOffsetX = 0, dragOffsetY = 0;
    public EditTextWatcher textWatcher;


    //Last editing style
    public int color = Color.rgb(0, 0, 0), size = -1;
    public String fontName = "Sans Serif";
    public boolean bold,italic;

    //Saved editing style to cancel
    public int savedColor = color, savedSize = -1;
    public String savedFontName = fontName;
    public boolean savedBold = bold,savedItalic = italic;

    public Paint bmpPaint = new Paint();
    public boolean bmpsLoaded = false;
    public Bitmap bmpPenDrawn = null;
    public Object bmpLock = new Object();
    public Bitmap[] bitmaps = new Bitmap[2];
    public int pendingBmpIndex = -1;
    public Object drawLock = new Object();
    public Object swapLock = new Object();
    public Rect unitRect = new Rect(0, 0, 1, 1);
    public RectF unitRectF = new RectF(0, 0, 1, 1);
    public Rect scratchRect1 = new Rect(0, 0, 1, 1);
    public Rect scratchRect2 = new Rect(0, 0, 1, 1);

    /**
     * Last gesture handed to handleTouch, starting at -1. An identical repeat of the same start
     * and end is ignored, so one gesture is never processed twice.
     */
    public float lastStartX = -1,lastStartY = -1,lastEndX = -1,lastEndY = -1;

    /**
     * Its listener never scales. onTouchEvent feeds it every event only to learn whether a pinch
     * is in progress, and if so forwards the event to the zoom view.
     */
    public ScaleGestureDetector scaleDetector;

    public AbxEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initPaints registers the text watcher and the line-break filter, so both are active from
        // construction.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.context = context;
        initPaints();
    }

    private void setLockToolbar(boolean lock) {
        // handleTouch sets this lock before clearSelection and releases it afterwards, so the
        // toolbar calls made while clearing run under the editor's lock. Failures are only logged.
        try {
            if (editor != null)
                editor.setToolbarLocked(lock);
        }catch (Throwable tr){AppUtils.logException(tr);}
    }

    public void removeBlankTexts(){
        // Runs backwards so that a removal does not shift the next unvisited item. Labels that are
        // empty or only whitespace go; ["a", " ", ""] becomes ["a"].
        for (int i = this.textStyles.size() - 1; i >= 0; i--) {
            if(this.textStyles.get(i).label.trim().equals("")){
                this.textStyles.remove(i);
            }
        }
    }

    public final void selectText(int index){
        // Copies the item's font into the current style so that the toolbar and later edits start
        // from it; this does not enter editing mode.
        TextStyle t = textStyles.get(index);
        setCurrentStyle(t.getFont().color, t.getFont().size, t.getFont().name,
                t.getFont().bold, t.getFont().italic);
        selectedText = index;
        if (editor != null) {
            editor.showSelectedTextToolbar();
            editor.applyViewMatrix();
        }
    }

    public void deleteSelected(){
        // Only one item is deleted, with priority text, then stroke, then signature.
        if(selectedText > -1)
            deleteSelectedText();
        else if(selectedPen > -1)
            deleteSelectedPen();
        else if(selectedSignature > -1)
            deleteSelectedSignature();
    }

    public final int findText(int screenX, int screenY, int preferred){
        // Same as findTextWithPadding with no extra margin around the preferred item.
        return findTextWithPadding(screenX,screenY, preferred, 0);
    }

    public final int findTextAt(int screenX, int screenY){
        if(zoomView == null)
            return -1;

        // Only the x scale (entry 0) and the translations (entries 2 and 5) are read, and the one
        // scale is applied to both axes.
        float z, tx, ty;
        Matrix m = getZoomableViewMatrix();
        float[] values = new float[9];
        m.getValues(values);
        z = values[0];
        tx = values[2];
        ty = values[5];

        // Each text's padding rectangle, in document units, is mapped to the screen as value times
        // z plus translation, and the edges are inclusive. With left 100, right 300, z 2 and tx
        // -50 the span is 150 to 550, so x 200 hits.
        for(int i = textStyles.size() - 1; i >= 0; i--) {
            Rect r = textStyles.get(i).padding;

            if(r.left * z + tx <= screenX && r.right * z + tx >= screenX) {
                if(r.top * z + ty <= screenY && r.bottom * z + ty >= screenY) {
                    return i;
                }
            }
        }

        return -1;
    }

    public final int findTextWithPadding(int screenX, int screenY, int preferred, int padding){
        if(zoomView == null)
            return -1;

        float z, tx, ty;
        Matrix m = getZoomableViewMatrix();
        float[] values = new float[9];
        m.getValues(values);
        z = values[0];
        tx = values[2];
        ty = values[5];

        // The preferred item, usually the selection, is tried first with its rectangle grown by
        // padding pixels on each side. A miss, or an index outside the list, falls back to the
        // unpadded topmost search.
        if(textStyles.size() > preferred && preferred >= 0) {
            Rect r = textStyles.get(preferred).padding;
            // With padding 20, a preferred item spanning 150 to 550 on screen still matches at x
            // 135 or x 565.
            if(r.left * z + tx - padding <= screenX && r.right * z + tx + padding >= screenX) {
                if(r.top * z + ty - padding <= screenY && r.bottom * z + ty + padding >= screenY) {
                    return preferred;
                }
            }

            return findTextAt(screenX, screenY);
        }
        else {
            return findTextAt(screenX, screenY);
        }
    }

    public final int findPenAt(int screenX, int screenY){
        if(zoomView == null)
            return -1;

        float z, tx, ty;
        Matrix m = getZoomableViewMatrix();
        float[] values = new float[9];
        m.getValues(values);
        z = values[0];
        tx = values[2];
        ty = values[5];

        AbxEditPenMarker ep;
        // Last stroke first, so the topmost wins. Rect.contains excludes the right and bottom
        // edges, unlike the inclusive text test.
        for (int i = pens.size() - 1; i >= 0; i--) {
            ep = pens.get(i);

            // The translation is truncated to whole pixels before the stroke computes its screen
            // rectangle.
            Rect r = ep.getScreenBounds((int)tx,(int)ty,z);
            if(r.contains(screenX, screenY)) {
                return i;
            }
        }

        return -1;
    }


    public final int findPenNear(int screenX, int screenY, int preferred){
        if(zoomView == null)
            return -1;

        float z, tx, ty;
        Matrix m = getZoomableViewMatrix();
        float[] values = new float[9];
        m.getValues(values);
        z = values[0];
        tx = values[2];
        ty = values[5];

        // The selected stroke wins where it overlaps strokes drawn above it, with no extra margin.
        // Otherwise this falls back to the topmost search.
        if(pens.size() > preferred && preferred >= 0) {
            Rect r = pens.get(preferred).getScreenBounds((int) tx,(int) ty,z);
            if(r.contains(screenX,screenY)) {
                return preferred;
            }

            return findPenAt(screenX, screenY);
        }
        else {
            return findPenAt(screenX, screenY);
        }
    }


    public final int findSignatureAt(int screenX, int screenY){
        if(zoomView == null)
            return -1;

        float z, tx, ty;
        Matrix m = getZoomableViewMatrix();
        float[] values = new float[9];
        m.getValues(values);
        z = values[0];
        tx = values[2];
        ty = values[5];

        SignatureItem s;
        // Same topmost-first scan as for strokes, with each signature computing its own screen
        // rectangle.
        for (int i = signatures.size() - 1; i >= 0; i--) {
            s = signatures.get(i);

            Rect r = s.getScreenBounds((int)tx,(int)ty,z);
            if(r.contains(screenX, screenY)) {
                return i;
            }
        }

        return -1;
    }

    public final int findSignatureNear(int screenX, int screenY, int preferred){
        if(zoomView == null)
            return -1;

        float z, tx, ty;
        Matrix m = getZoomableViewMatrix();
        float[] values = new float[9];
        m.getValues(values);
        z = values[0];
        tx = values[2];
        ty = values[5];

        // The selected signature is checked first, and the topmost search covers a miss or an
        // invalid preferred index.
        if(signatures.size() > preferred && preferred >= 0) {
            Rect r = signatures.get(preferred).getScreenBounds((int) tx,(int) ty,z);
            if(r.contains(screenX,screenY)) {
                return preferred;
            }

            return findSignatureAt(screenX, screenY);
        }
        else {
            return findSignatureAt(screenX, screenY);
        }
    }

    /**
     * zoomView must be of the class that matches AppUtils.isBugFixRendererEnabled(), or the cast
     * throws ClassCastException. Every zoomView call in this class branches the same way.
     */
    private Matrix getZoomableViewMatrix(){
        // Returns the zoom view's own viewMatrix field; every caller here only reads it through
        // getValues.
        Matrix toReturn = null;

        if (AppUtils.isBugFixRendererEnabled())
            toReturn = ((AbxZoomableImageViewWithBugFix)zoomView).viewMatrix;
        else
            toReturn = ((AbxZoomableImageViewNormal)zoomView).viewMatrix;

        return toReturn;
    }

    public List<TextStyle> getTextList(){
        // The live list, not a copy, so callers that change it change what this view draws and
        // hit-tests.
        return textStyles;
    }

    public List<AbxEditPenMarker> getPensMarkers(){
        return pens;
    }

    public List<SignatureItem> getSignatureList(){
        return signatures;
    }

    public void deleteSelectedPen(){
        try {
            // Out-of-range indices, including -1 for no selection, return without changes.
            if (selectedPen < 0 || selectedPen >= pens.size())
                return;
            // Read before removal because the event label names the removed kind.
            boolean isMarker = pens.get(selectedPen).marker;

            // Removing shifts the indices of later strokes, so the selection is reset rather than
            // kept.
            pens.remove(selectedPen);
            selectedPen = -1;
            if (editor != null) {
                AppUtils.logAnalyticsEvent(editor.getApplication(), editor.getApplicationContext(),"P051");
                editor.showDefaultToolbarAgain();
                editor.markDirty();
            }
            AppUtils.trackEvent("edit", "remove", isMarker? "marker" : "pen", null);
        }catch (Throwable tr){
            AppUtils.logException(tr);
        }
    }

    public void deleteSelectedSignature(){
        try {
            if(selectedSignature < 0 || selectedSignature >= signatures.size())
                return;

            // The path is taken before removal so that the zoom view's bitmap for it can be
            // released afterwards.
            String path = signatures.get(selectedSignature).path;
            signatures.remove(selectedSignature);
            selectedSignature = -1;
            if (editor != null) {
                AppUtils.logAnalyticsEvent(editor.getApplication(), editor.getApplicationContext(),"P042");
                editor.resetToolbar();
                editor.markDirty();
            }
            releaseSignature(path);
            AppUtils.trackEvent("edit", "remove", "signature", null);
        }catch (Throwable tr){
            AppUtils.logException(tr);
        }
    }

    public final void releaseSignature(String path){
        // Casts zoomView without a null check, so it needs the zoom view to be set.
        if (AppUtils.isBugFixRendererEnabled())
            ((AbxZoomableImageViewWithBugFix)zoomView).removeSignatureBitmap(path);
        else
            ((AbxZoomableImageViewNormal)zoomView).removeSignatureBitmap(path);
    }

    public void deleteSelectedText() {
        try {
            // An index outside the list, including -1, leaves everything untouched.
            if (selectedText < 0 || selectedText >= textStyles.size())
                return;

            textStyles.remove(selectedText);
            selectedText = -1;
            if (editor != null) {
                AppUtils.logAnalyticsEvent(editor.getApplication(), editor.getApplicationContext(),"P036");
                editor.showDefaultToolbar();
                editor.markDirty();
            }
            AppUtils.trackEvent("edit", "remove", "text", null);
        } catch (Throwable tr) {
            AppUtils.logException(tr);
        }
    }

    public void replaceSelectedSignature(String imagePath){
        // With no signature selected, nothing is replaced and no bitmap is released.
        if(selectedSignature >= 0){
            SignatureItem signature = signatures.get(selectedSignature);
            // Only signatures of type 0 or 1 have a cached bitmap under the old path, and it is
            // released after the content has been replaced. A null imagePath restores the default
            // signature image.
            boolean releaseSignature = signature.type == 0 || signature.type == 1;
            String oldPath = signature.path;
            if(imagePath == null) {
                signature.setDrawing(AppUtils.defaultImagePath);
            } else {
                signature.setSignatureImage(imagePath);
            }
            if(releaseSignature){
                releaseSignature(oldPath);
            }
        }
    }

    /**
     * Handles a touch that went from (x, y) to (endX, endY), both in view coordinates
     */
    public void handleTap(float x, float y, float endX, float endY){
        // Passes up as false, so an empty tap still clears the selection but never calls
        // notifyEmptyTap.
        handleTouch(x, y, endX, endY, false);
    }

    public void handleTouch(float x, float y, float endX, float endY, Boolean up){
        // The same start and end as the previous call return at once, so a gesture delivered twice
        // acts once.
        if(x != lastStartX || y != lastStartY || endX != lastEndX || endY != lastEndY) {
        }
        else{
            return;
        }
        lastStartX = x;
        lastStartY = y;
        lastEndX = endX;
        lastEndY = endY;

        // A gesture counts as a tap when it moved less than 10 px on each axis: (100,100) to
        // (108,95) is a tap, and (100,100) to (112,100) is not. Modes 3 and 4 ignore taps.
        boolean isTap = (Math.abs(x - endX) < 10) && (Math.abs(y - endY) < 10);
        if(isTap) {

            // Mode 1 places a new empty text at the tap and switches into editing it.
            if (mode == 1) {
                if(isTap)
                    addTextAt((int)endX,(int)endY);
            } else if (mode == 2) {
                if(isTap) {
                    showKeyboard();
                }
                // Moves the field's cursor to the tapped character. If that throws, the cursor
                // goes to the end and the caret is drawn at the end.
                try{
                    caretAtEnd = false;
                    setSelection(caretIndexAt((int) endX, (int) endY));
                }
                catch (Throwable tr){
                    caretAtEnd = true;
                    setSelection(getText().length());
                }
            } else if (mode == 0) {
                // In mode 0 a tap selects the first hit in priority text, stroke, signature, each
                // search preferring the current selection of its kind.
                int screenX = (int) endX;
                int screenY = (int) endY;

                int nearestText = findText(screenX, screenY, selectedText);
                if(nearestText > -1){
                    setLockToolbar(true);
                    clearSelection();
                    setLockToolbar(false);
                    selectText(nearestText);

                    invalidate();
                    return;
                }

                int nearestPen = findPenNear(screenX, screenY, selectedPen);
                if (nearestPen > -1) {
                    setLockToolbar(true);
                    clearSelection();
                    setLockToolbar(false);
                    selectPen(nearestPen);
                    invalidate();
                    return;
                }

                int nearestSignature = findSignatureNear(screenX, screenY, selectedSignature);
                if (nearestSignature > -1){
                    setLockToolbar(true);
                    clearSelection();
                    setLockToolbar(false);
                    selectSignature(nearestSignature);
                    invalidate();
                    return;
                }

                // A tap on empty page clears any selection. On a real release the editor is told
                // whether something had been selected.
                Boolean hadSelection = clearSelection();
                if (up) {
                    notifyEmptyTap(hadSelection);
                }
            }
        }
    }

    public void scrollToSelected(){
        // Does nothing without a selected text; otherwise it reads the zoom view matrix, which
        // must be set.
        if(selectedText < 0) {
            return;
        }
        Matrix m;
        float z, tx, ty;
        m = getZoomableViewMatrix();
        float[] values = new float[9];
        m.getValues(values);
        z = values[0];
        tx = values[2];
        ty = values[5];
        Rect r = textStyles.get(selectedText).bounds;
        // The bounds can be empty before drawTexts has measured the item, so the padding rectangle
        // is used instead.
        if(r == null || r.width() < 1)
            r = textStyles.get(selectedText).padding;
        // xr is the right edge plus half the text height, and yc is the vertical centre, both on
        // screen. Scrolling centres the text horizontally when xr is off screen, and vertically
        // when either edge is off screen.
        float xr = z * (r.right + r.height() / 2) + tx;
        float yc = z * (r.top + r.height() / 2) + ty;
        float yt = z * r.top + ty;
        float yb = z * r.bottom + ty;

        // Example: viewWidth 1000 and xr 1200 lower tx by 700, which puts xr at 500, the middle of
        // the view.
        if(xr < 0 || xr > viewWidth) {
            // tx is updated in place so that a following vertical scroll keeps this horizontal
            // shift.
            tx -= xr - viewWidth / 2;
            scrollViewTo(tx, ty);
        }
        // Example: viewHeight 800 and yc 900 lower ty by 500, centring the text vertically.
        if(yt < 0 || yt > viewHeight || yb < 0 || yb > viewHeight)
            scrollViewTo(tx, ty - (yc - viewHeight / 2));
        if (editor != null) {
            editor.applyViewMatrix(true);
        }
    }

    public final void scrollViewTo(float x, float y){
        // Sets an absolute translation on the zoom view, not an offset from the current one.
        if (AppUtils.isBugFixRendererEnabled())
            ((AbxZoomableImageViewWithBugFix)zoomView).setTranslation(x, y);
        else
            ((AbxZoomableImageViewNormal)zoomView).setTranslation(x, y);
    }

    /**
     * Keeps the edited item's text in step with the field while typing; reads selectedText from
     * the enclosing view.
     */
    public class EditTextWatcher implements TextWatcher {

        public AbxEditView editView;


        public EditTextWatcher(AbxEditView v){
            editView = v;
        }

        @Override
        public void afterTextChanged(Editable edt) {
            // Only mode 2 is mirrored, so field changes in other modes, such as clearing it in
            // finishEditing after mode is reset, do not reach any item.
            if(editView != null && editView.mode == 2) {
                Log.i("afterTextChanged", "Sequence: " + edt + " editing: " + textStyles.get(selectedText).text);
                // Only the working text changes; the label stays as it was until commitEditingText
                // copies the field into it.
                textStyles.get(selectedText).text = edt.toString();
                requestRedraw();
            }
        }

        /*The beforeTextChanged method gets called on calling setText.
         * start is the position that the replacement begins at,
         * count is the length of characters being replaced,
         * and after is the new length of the changed text.*/
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            Log.i("beforeTextChanged", "Sequence: " + sequence + " start: " + start + " count: " + count + " after: " + after);
        }

        /* Unlike afterTextChanged, this method gets called immediately after a change
         * is made. Start is the starting index - or starting point -
         * of the new replacement text. Before and count are similar to the beforeTextChanged method.*/
        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            Log.i("onTextChanged", "Sequence: " + sequence + " start: " + start + " count: " + count);
        }
    }


    public final void requestRedraw(){
        // Only while creating or editing text. It marks the selected text for scrolling and asks
        // the editor, which must be set, to apply the view matrix again.
        if (mode == 1 || mode == 2) {
            pendingScroll = true;
            editor.applyViewMatrix(true);
        }
    }

    public final int caretIndexAt(int screenX, int screenY){
        try {
            // A 20dp margin around the selected text still counts as a tap inside it.
            int insideHit = AppUtils.dpToPx(editor, 20);
            // Outside editing, or with no selected text, the caret simply goes to the end.
            boolean outside = selectedText == -1 || mode != 2;
            if (!outside) {
                int nearHit = findTextWithPadding(screenX, screenY, selectedText, insideHit);
                if (nearHit != selectedText) {
                    outside = true;
                }
            }
            if (outside) {
                caretAtEnd = true;
                return getText().length();
            }
            Matrix m = getZoomableViewMatrix();
            float[] values = new float[9];
            m.getValues(values);
            float z = values[0];
            float tx = values[2];

            String editingText = getText().toString();
            Rect r = textStyles.get(selectedText).padding;
            // Walks the text's prefixes; the screen x of each prefix end is (left + prefix width
            // times textScale) times z plus tx. Widths 0, 10 and 20 for "", "a" and "ab", with
            // left 100, z 1 and tx 0, put index 2 at 120, the first past a tap at 115, so 2 is
            // returned.
            for (int i = 0; i < getText().length(); i++) {
                int itemLeft = (int) ((int) ((r.left + textPaint.measureText(editingText.substring(0, i)) * textScale) * z) + tx);
                if (itemLeft > screenX) {
                    caretAtEnd = false;
                    return i;
                }
            }
        }
        catch (Throwable tr){
            AppUtils.logException(tr);
        }
        // Reached when the tap lies right of every prefix end, or after an error; the caret then
        // goes to the end.
        caretAtEnd = true;
        return getText().length();
    }

    public final float measureTextPrefix(String text, int endPosition){
        try {
            // An end outside 0 to length measures the whole string, so "hello" with end 9 gives
            // the full width. -1 signals a failure.
            if (endPosition >= 0 && endPosition <= text.length())
                return textPaint.measureText(text, 0, endPosition);
            else
                return textPaint.measureText(text);
        }catch (Throwable tr){
            AppUtils.logException(tr);
            return -1;
        }
    }

    public final int penColorFor(boolean isMarker){
        // Stored color for the given kind, or the class default for that kind if reading it
        // throws.
        try {
            if (isMarker)
                return markerColor;
            else
                return penColor;
        }catch (Throwable tr){
            AppUtils.logException(tr);
            return isMarker? AbxEditPenMarker.DEFAULT_MARKER_COLOR : AbxEditPenMarker.DEFAULT_PEN_COLOR;
        }
    }

    public final void moveTextTo(int textIndex, int screenX, int screenY, boolean forceUpdate){
        // Invalid indices are ignored.
        if(textIndex < 0 || textIndex >= textStyles.size())
            return;

        // The offset is the text's baseline start in document units, as drawTexts uses it.
        Point p = toDocumentPoint(new Point(screenX, screenY));
        textStyles.get(textIndex).offset = new Point(p.x, p.y);
        invalidate();
    }

    public final void moveTextTo(int textIndex, int screenX, int screenY){
        moveTextTo(textIndex, screenX, screenY, false);
    }

    public final void moveSignatureNow(int signatureIndex, Point docPt, boolean forceUpdate){
        // Invalid indices are ignored.
        if(signatureIndex < 0 || signatureIndex >= signatures.size())
            return;

        SignatureItem s = signatures.get(signatureIndex);
        // A new Point copy, so later changes to the caller's point do not move the signature.
        s.position = new Point(docPt);
        // Type 2 signatures keep a drawing whose bounds must follow the new position.
        if(s.type == 2){
            if(s.drawing != null) {
                s.drawing.updateBounds();
            }
        }

        long now = SystemClock.elapsedRealtime();
        // lastUpdateTime advances only when more than 100 ms have passed or forceUpdate is set;
        // the view is redrawn either way.
        if(now > lastUpdateTime + 100 || forceUpdate){
            lastUpdateTime = now;
        }
        invalidate();
    }

    public final void moveSignature(int signatureIndex, Point docPt){
        // A move that does not force the timestamp update.
        moveSignatureNow(signatureIndex, docPt, false);
    }


    /**
     * @return the current mode: 0 : normal, 1: creating text, 2: editing text, 3: pen/marker, 4: eraser
     */
    public int getMode() {
        return mode;
    }

    public void hideKeyboard(){
        InputMethodManager mgr;
        // Hides the soft keyboard for this view's window.
        mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    public void showKeyboard(){
        // The keyboard is only requested once this view has gained focus.
        if(requestFocus()) {
            InputMethodManager mgr;
            mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        }
    }


    public final void initPaints(){
        // Runs once from the constructor; each further call would add another watcher.
        this.addTextChangedListener(textWatcher = new EditTextWatcher(this));

        fontName = "Sans Serif";

        fillHighlight = new Paint();
        fillHighlight.setStyle(Paint.Style.FILL);
        fillHighlight.setColor(AppUtils.getThemeColor(context, R.attr.generalTint));
        // Alpha 50 of 255, so the tinted fill leaves the page visible under a selection.
        fillHighlight.setAlpha(50);
        strokeHighlight = new Paint();
        strokeHighlight.setStyle(Paint.Style.STROKE);
        strokeHighlight.setColor(AppUtils.getThemeColor(context, R.attr.generalTint));
        strokeHighlight.setStrokeWidth(AppUtils.dpToPx(context, 2));
        strokeHighlight.setStrokeCap(Paint.Cap.ROUND);
        strokeHighlight.setAntiAlias(true);

        caretPaint = new Paint();
        caretPaint.setStyle(Paint.Style.STROKE); // We have the outline style
        caretPaint.setColor(Color.BLACK);
        caretPaint.setStrokeWidth(AppUtils.dpToPx(context, 2));
        caretPaint.setStrokeCap(Paint.Cap.ROUND);
        caretPaint.setAntiAlias(true);

        outlinePaint.setStyle(Paint.Style.STROKE); // We have the outline style
        outlinePaint.setColor(Color.argb(50,51,213,229));
        outlinePaint.setStrokeWidth(AppUtils.dpToPx(context, 2)); // Setup our defines line thickness
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setAntiAlias(true); // Make sure this paint has AntiAlias turned on so that we can have smooth lines

        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setColor(Color.argb(10,51,213,229));
        areaPaint.setAntiAlias(true);

        // A typed line break starts a new text line below the current one
        setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // Returns null to accept any other input unchanged. Input that is exactly "\r\n",
                // "\n" or "\r" starts a new text item and is replaced by an empty string, so a
                // typed line break never enters the field. A longer paste that contains a break
                // passes through.
                if (!String.valueOf(source.subSequence(start, end)).equals("\r\n") && !String.valueOf(source.subSequence(start, end)).equals("\n") && !String.valueOf(source.subSequence(start, end)).equals("\r"))
                    return null;
                addNewLine();
                return "";
            }
        }});
    }

    public void resizeSelectedSignature(float delta){
        try {
            // Does nothing without a selected signature.
            if(selectedSignature >= 0){
                SignatureItem s = signatures.get(selectedSignature);
                Rect before = s.getBounds();
                // Both scales share the delta and never fall below 0.1.
                s.scaleX = Math.max(0.1f, s.scaleX + delta);
                s.scaleY = Math.max(0.1f, s.scaleY + delta);
                Rect after = s.getBounds();
                // Keep the bottom-left corner in place while resizing
                int dx = before.left - after.left;
                int dy = before.bottom - after.bottom;
                s.position = new Point(s.position.x + dx, s.position.y + dy);
                if(s.type == 2){
                    if(s.drawing != null) {
                        s.drawing.updateBounds();
                    }
                }
                // The editor, when set, redraws and records the change.
                if (editor != null) {
                    editor.applyViewMatrix();
                    editor.markDirty();
                }
            }
        }catch (Throwable tr){
            AppUtils.logException(tr);
        }
    }

    public void exitMode(){
        try {
            // Ends whichever mode is active; mode 0 and any unknown mode only clear the selection.
            switch (mode) {
                default:
                    clearSelection();
                    break;
                case 1:
                    finishEditing();
                    break;
                case 2:
                    finishTextEdit();
                    break;
                case 3:
                    finishPen();
                    break;
                case 4:
                    finishErase();
                    break;
            }
        }catch (Throwable tr){
            AppUtils.logException(tr);
        }
    }

    public void startTapToWrite(){
        // Clears the field, then waits in mode 1 for a tap that creates the text.
        Toast.makeText(context, context.getResources().getString(R.string.tap_to_write), Toast.LENGTH_SHORT).show();
        setText("");
        mode = 1;
    }

    public void startMarker(){
        // strokeStarted is reset so that the first touch creates a new marker stroke.
        markerMode = true;
        strokeStarted = false;
        mode = 3;
    }

    public void startPen(){
        // Same as startMarker, but new strokes are pens.
        markerMode = false;
        strokeStarted = false;
        mode = 3;
    }

    public void startEraser(String bitmapPath){
        // Needs the editor to be set to switch the toolbar page.
        editor.setToolbarPage(editor.toolbarEraser);
        mode = 4;
    }

    public void cancelPenStroke(){
        // Only the last stroke is removed, and only if this session started one; earlier strokes
        // stay.
        mode = 0;
        if(strokeStarted && pens.size() > 0){
            pens.remove(pens.size() - 1);
        }
        invalidate();
    }

    public void finishPen(){
        mode = 0;
        if(editor != null)
            editor.markDirty();
    }

    public void finishErase(){
        // Records how many paths the zoom view erased, so that undoErase can restore them.
        mode = 0;
        if (AppUtils.isBugFixRendererEnabled())
            erasedCount = ((AbxZoomableImageViewWithBugFix)zoomView).getErasedPathsCount();
        else
            erasedCount = ((AbxZoomableImageViewNormal)zoomView).getErasedPathsCount();
        if(editor != null)
            editor.markDirty();
    }

    public void finishEditing(){
        // Ends editing and applies the saved style back to the item.
        finishEditing(true);
    }

    public void finishEditing(boolean applyChanges){
        // Without a valid selection, only the mode is reset.
        if(selectedText < 0 || selectedText >= textStyles.size()){
            mode = 0;
            return;
        }
        TextStyle t = textStyles.get(selectedText);
        // With applyChanges true, the style saved when editing began is written back, undoing
        // style changes.
        if(applyChanges)
            t.applyFont(context, savedColor, savedSize, savedFontName, savedBold, savedItalic);
        // The working text is dropped, and the label stays as last committed, so typing that was
        // not committed is discarded.
        t.text = "";
        hideKeyboard();
        selectedText = -1;
        editingText = -1;
        // Mode is reset before the field is cleared, so the watcher does not write the empty field
        // into any item.
        mode = 0;
        setText("");
        // A text that never got a label, such as one created by a tap and abandoned, is removed
        // here.
        removeBlankTexts();
        invalidate();
    }

    public void loadSelectedStyle() {
        // Without a selection, nothing is loaded.
        if(selectedText == -1) return;
        caretAtEnd = true;
        TextStyle t = textStyles.get(selectedText);
        color = t.getFont().color;
        size = t.getFont().size;
        fontName = t.getFont().name;
        bold = t.getFont().bold;
        italic = t.getFont().italic;

        // Snapshot for finishEditing(true) to restore when the edit is cancelled.
        savedColor = color;
        savedSize = size;
        savedFontName = fontName;
        savedBold = bold;
        savedItalic = italic;

        editingText = selectedText;
        // The working text starts as the label, so the caret and drawing match the field from the
        // first frame.
        t.text = t.label;
        showKeyboard();
        setText(t.label);
        setSelection(t.label.length());
        // Mode 2 is set last, after the field holds the label.
        mode = 2;

        invalidate();
    }

    public void finishTextEdit(){
        // Commits the field and style into the item, ends editing, and records the change.
        commitEditingText(true);
        if(editor != null)
            editor.markDirty();
    }

    public void commitEditingText(boolean clearSelection){
        // Copies the current style and the field's content into the label; the working text is
        // emptied because the item now draws its label.
        if(editingText > -1) {
            TextStyle t = textStyles.get(editingText);
            t.setColor(color);
            t.setSize(size);
            t.label = getText().toString();
            t.text = "";
            t.setFontName(fontName);
            t.setBold(bold);
            t.setItalic(italic);
        }
        // With clearSelection true, finishEditing(false) ends the edit without restoring the saved
        // style, hides the keyboard and drops blank texts. With false, the keyboard and field stay
        // active, as addNewLine needs.
        if(clearSelection) {
            finishEditing(false);
            invalidate();
        }

        // In both cases neither a selected nor an edited text remains afterwards.
        selectedText = -1;
        editingText = -1;
    }

    public void resetErased(){
        // Resets the count and tells the zoom view, if any, to clear its erased paths.
        erasedCount = 0;
        if(zoomView != null) {
            if (AppUtils.isBugFixRendererEnabled())
                ((AbxZoomableImageViewWithBugFix)zoomView).clearErased();
            else
                ((AbxZoomableImageViewNormal)zoomView).clearErased();
        }
    }

    public void undoErase(){
        // Restores the number of paths recorded by finishErase, refreshes the zoom view and
        // returns to mode 0.
        if (AppUtils.isBugFixRendererEnabled())
            ((AbxZoomableImageViewWithBugFix)zoomView).restoreErased(erasedCount);
        else
            ((AbxZoomableImageViewNormal)zoomView).restoreErased(erasedCount);

        refreshZoomView();
        mode = 0;
    }

    public final void refreshZoomView(){
        // Casts zoomView without a null check, so it needs the zoom view to be set.
        if (AppUtils.isBugFixRendererEnabled())
            ((AbxZoomableImageViewWithBugFix)zoomView).refresh();
        else
            ((AbxZoomableImageViewNormal)zoomView).refresh();
    }

    public boolean addNewLine(){
        try {
            // With no texts there is nothing to continue from, so the line break is dropped.
            if (textStyles.size() < 1) return false;
            TextStyle t = textStyles.get(selectedText);
            int lineSpacing = 0;
            // The spacing defaults to the baseline distance from the previous item in the list.
            if (selectedText > 0) {
                lineSpacing = Math.max(0, t.offset.y - textStyles.get(selectedText - 1).offset.y);
            }
            if (textStyles.size() <= selectedText) return false;
            int heightWithoutLineSpace = textStyles.get(selectedText).padding.height();
            // A spacing below the font size is replaced by 1.2 times the text's height. Offsets
            // 100 and 140 with size 30 keep 40, giving y 180; with size 50 and height 60 the
            // spacing is 72, giving y 212.
            if (lineSpacing < t.getFont().size) {
                lineSpacing = (int) (heightWithoutLineSpace * 1.2f);
            }

            long bottomPosition = t.offset.y + lineSpacing;
            // The new line never starts below the page height.
            bottomPosition = bottomPosition > pageHeight ? pageHeight : bottomPosition;

            // The current line is committed first, keeping the keyboard and field open for the
            // next line.
            commitEditingText(false);
            TextStyle newT = new TextStyle();
            newT.setColor(t.getFont().color);
            newT.setSize(t.getFont().size);
            // Same x and font as the current line, so the new line sits directly below it.
            newT.offset = new Point(t.offset.x, (int) bottomPosition);
            newT.setFontName(t.getFont().name);
            newT.setBold(t.getFont().bold);
            newT.setItalic(t.getFont().italic);
            newT.label = "";
            addText(newT);
            // The new item, last in the list, becomes selected and is loaded into the field for
            // typing.
            selectedText = textStyles.size() - 1;
            loadSelectedStyle();
            requestRedraw();
            return true;
        }catch (Throwable tr){
            AppUtils.logException(tr);
            return false;
        }
    }

    public boolean hasSignatureSelected(){
        return selectedSignature > -1;
    }

    public Thread blinkThread;

    public void startBlinkThread(){
        // Every 500 ms this flips caret visibility while a text is being edited and redraws on the
        // UI thread. An interrupt during sleep ends the loop.
        blinkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(500);
                    }catch (Throwable tr){ return; }
                    if(editingText > -1){
                        caretVisible = !caretVisible;
                        editor.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                editor.editView.invalidate();
                            }
                        });
                    }

                }
            }
        });
        blinkThread.start();
    }

    /** Ends the caret thread, when the editor is closed. */
    public void stopBlinkThread(){
        // Interrupts the thread so that its sleep throws and the run loop returns.
        if (blinkThread != null)
            blinkThread.interrupt();
    }

    public Boolean clearSelection(){
        // Clears the text, edit, stroke and signature selections, and reports whether any was set.
        // A failure is logged and reported as false.
        try {
            Boolean toReturn = false;
            if (selectedText > -1) {
                clearTextSelection();
                toReturn = true;
            }
            if (editingText > -1) {
                editingText = -1;
                toReturn = true;
            }
            if (selectedPen > -1) {
                clearPenSelection();
                toReturn = true;
            }
            if (selectedSignature > -1) {
                clearSignatureSelection();
                toReturn = true;
            }
            return toReturn;
        }catch (Throwable tr){
            AppUtils.logException(tr);
        }
        return false;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }
    }

    public Point toScreenPoint(Point p) {

        // Without a zoom view, the same Point object is returned unchanged.
        if (zoomView == null)
            return p;

        Matrix m;
        float z, tx, ty;
        m = getZoomableViewMatrix();
        float[] values = new float[9];
        m.getValues(values);
        z = values[0];
        tx = values[2];
        ty = values[5];
        Point toReturn = new Point();
        // Scale then translate, truncated: z 2, tx 10 and ty 0 map (5,7) to (20,14).
        toReturn.x = (int) (p.x * z + tx);
        toReturn.y = (int) (p.y * z + ty);
        return toReturn;
    }

    public Point toDocumentPoint(Point p) {

        // Without a zoom view, the same Point object is returned unchanged.
        if (zoomView == null)
            return p;

        Matrix m;
        float z, tx, ty;
        m = getZoomableViewMatrix();
        float[] values = new float[9];
        m.getValues(values);
        z = values[0];
        tx = values[2];
        ty = values[5];
        Point toReturn = new Point();
        // Inverse of toScreenPoint: with z 2, tx 10 and ty 0, the screen point (30,40) gives
        // (10,20). Integer truncation can lose up to one unit in a round trip.
        toReturn.x = (int) ((p.x - tx) / z);
        toReturn.y = (int) ((p.y - ty) / z);
        return toReturn;
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Stored for the scroll and size calculations, which work in view pixels.
        viewWidth = w;
        viewHeight = h;

        // While text is being created or edited, the selected text is brought back into view after
        // a resize.
        if(mode == 1 || mode == 2) {
            requestRedraw();
        }
    }

    public void setZoomView(Object zoomView) {
        this.zoomView = zoomView;
    }

    public void setEditor(DocumentEditActivity editor) {
        this.editor = editor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (zoomView == null)
            return false;


        // Every event goes to the detector first so that it can track a pinch across events.
        scaleDetector.onTouchEvent(event);

        // During a pinch, the zoom view gets the whole event and no drag, stroke or tap handling
        // runs.
        if (scaleDetector.isInProgress()) {
            if (AppUtils.isBugFixRendererEnabled())
                ((AbxZoomableImageViewWithBugFix)zoomView).dispatchTouchEvent(event);
            else
                ((AbxZoomableImageViewNormal)zoomView).dispatchTouchEvent(event);
            invalidate();
            return true;
        }

        boolean scrollRequested = false;
        int xt = 0, yt = 0;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                xt = (int) event.getX();
                yt = (int) event.getY();

                downX = xt;
                downY = yt;
                multiTouch = false;

                // A drag starts only in mode 0, and only when the touch hits the item that is
                // already selected; each kind is checked with its own search.
                if (findText(xt, yt, selectedText) == selectedText && selectedText != -1 && mode == 0) {
                    movingText = true;
                } else {
                    movingText = false;
                }

                if (findPenNear(xt, yt, selectedPen) == selectedPen && selectedPen != -1 && mode == 0) {
                    movingPen = true;
                } else {
                    movingPen = false;
                }

                if (findSignatureNear(xt, yt, selectedSignature) == selectedSignature && selectedSignature != -1 && mode == 0) {
                    movingSignature = true;
                } else {
                    movingSignature = false;
                }

                // If several kinds are selected, the anchor is taken in the order text, stroke,
                // signature.
                if (movingText) {
                    Point p = toScreenPoint(textStyles.get(selectedText).offset);
                    dragOffsetX = xt - p.x;
                    dragOffsetY = yt - p.y;
                } else if (movingPen) {
                    Point p = toScreenPoint(pens.get(selectedPen).getPosition());
                    dragOffsetX = xt - p.x;
                    dragOffsetY = yt - p.y;
                } else if (movingSignature) {
                    Point p = toScreenPoint(signatures.get(selectedSignature).position);
                    dragOffsetX = xt - p.x;
                    dragOffsetY = yt - p.y;
                }else if (mode == 3){

                    float z;
                    Matrix m = getZoomableViewMatrix();
                    float[] values = new float[9];
                    m.getValues(values);
                    z = values[0];

                    // Within a session, later touches continue the last stroke, so one pen session
                    // builds one stroke from several touches.
                    if (strokeStarted && pens.size() >= 1){
                        pens.get(pens.size() - 1).startStroke();
                    }else{
                        int chosenWidth = markerMode? markerWidth : penWidth;
                        int width;
                        if(chosenWidth > -1)
                            width = chosenWidth;
                        else
                            width = (int) (viewHeight / (markerMode? 20f : 100f) / z);
                        strokeStarted = true;
                        pens.add(new AbxEditPenMarker(
                                markerMode,
                                width,
                                penColorFor(markerMode)
                        ));
                    }

                    // The touch point, in document units, starts the stroke's points.
                    Point p = toDocumentPoint(new Point(xt, yt));
                    pens.get(pens.size() - 1).addPoint(p.x, p.y);

                }else if (mode == 4){
                    float z;
                    Matrix m = getZoomableViewMatrix();
                    float[] values = new float[9];
                    m.getValues(values);
                    z = values[0];
                    Point p = toDocumentPoint(new Point(xt, yt));
                    // The eraser radius uses the same viewHeight / 20 / z rule as the marker
                    // default.
                    if(AppUtils.isBugFixRendererEnabled())
                        ((AbxZoomableImageViewWithBugFix)zoomView).startErase(p.x, p.y, (int)(viewHeight / 20f / z));
                    else
                        ((AbxZoomableImageViewNormal)zoomView).startErase(p.x, p.y, (int)(viewHeight / 20f / z));
                } else {
                    // Outside any drag or drawing mode, a touch pans the zoom view.
                    scrollRequested = true;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                xt = (int) event.getX();
                yt = (int) event.getY();

                if (movingText) {
                    // The item's anchor follows the finger minus the offset taken at ACTION_DOWN.
                    moveTextTo(selectedText, xt - dragOffsetX, yt - dragOffsetY);
                    if(editor != null)
                        editor.markDirty();

                } else if (movingPen) {
                    AbxEditPenMarker p = pens.get(selectedPen);
                    Point p1 = toDocumentPoint(new Point(xt - dragOffsetX, yt - dragOffsetY));
                    p.moveTo(p1);
                    if(editor != null)
                        editor.markDirty();

                }else if (movingSignature) {
                    Point p1 = toDocumentPoint(new Point(xt - dragOffsetX, yt - dragOffsetY));
                    moveSignature(selectedSignature, p1);
                    // The zoom view is redrawn along with this view after each signature move.
                    refreshZoomView();
                    if(editor != null)
                        editor.markDirty();
                } else if (mode == 3 && pens.size() > 0) {
                    Point p = toDocumentPoint(new Point(xt, yt));
                    pens.get(pens.size() - 1).addPoint(p.x, p.y);
                }else if (mode == 4) {
                    Point p = toDocumentPoint(new Point(xt, yt));
                    if(AppUtils.isBugFixRendererEnabled())
                        ((AbxZoomableImageViewWithBugFix)zoomView).continueErase(p.x, p.y);
                    else
                        ((AbxZoomableImageViewNormal)zoomView).continueErase(p.x, p.y);
                    refreshZoomView();
                }else{
                    scrollRequested = true;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // a second finger makes the gesture a pinch, never a tap
                multiTouch = true;
                scrollRequested = true;
                break;

            // Any pointer release or cancel ends a drag, placing the item one final time with
            // forced update.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                xt = (int) event.getX();
                yt = (int) event.getY();

                if (movingText) {
                    movingText = false;
                    moveTextTo(selectedText, xt - dragOffsetX, yt - dragOffsetY, true);
                }
                if (movingPen) {
                    movingPen = false;
                    invalidate();
                }
                if (movingSignature) {
                    movingSignature = false;
                    moveSignatureNow(selectedSignature, toDocumentPoint(new Point(xt - dragOffsetX, yt - dragOffsetY)), true);
                    invalidate();
                }

                refreshZoomView();

                // The full gesture, from the down point to the up point, is passed to handleTouch,
                // which decides whether it was a tap. A cancel or a gesture of two fingers is none.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !multiTouch)
                    handleTouch(downX, downY, event.getX(), event.getY(), true);
                // The field's own cursor is hidden unless a text is being edited.
                if (mode != 2)
                    setCursorVisible(false);
                // The release also goes to the zoom view so that it can end its own gesture.
                scrollRequested = true;
                break;

            default:
                scrollRequested = true;
                break;
        }
        // Redrawn after every event so that drags, strokes and selection changes appear at once.
        invalidate();

        if (scrollRequested) {
            if (AppUtils.isBugFixRendererEnabled())
                ((AbxZoomableImageViewWithBugFix)zoomView).dispatchTouchEvent(event);
            else
                ((AbxZoomableImageViewNormal)zoomView).dispatchTouchEvent(event);
            // Taking focus keeps this view receiving key input after events that the zoom view
            // handled.
            requestFocus();
        }

        // Always consumed, so touches never reach views underneath.
        return true;
    }

    public void addAutoSizedText(String txt){
        try {

            // Sizes the text from the page: pageWidth 1000, pageHeight 1500 and "Hello" give 1000
            // / 1.5 / 5 - 2, about 131, capped at 1500 / 20 = 75, so size 75 with baseline y 112.
            float w = pageWidth;
            int fx = (int) (w / 2f);
            float h = pageHeight;
            float fHeight;

            //Testing width 18 (W) > pageWidth
            if (txt.length() * 18f > w) {
                // pageWidth is a long, so this divides in whole numbers: 1000 over 300 characters
                // gives 3 - 2 = 1, and the text is then too small to add.
                fHeight = pageWidth / txt.length() - 2f;
            } else {
                fHeight = w / 1.5f / txt.length() - 2f;
            }
            float maxHeight = h / 20f;
            if (fHeight > maxHeight) {
                fHeight = maxHeight;
            }
            int fy = (int) (maxHeight + fHeight / 2f);
            int fontSize = (int) fHeight;
            // Sizes below 5 are rejected and nothing is added.
            if (fontSize < 5) {
                return;
            }

            TextStyle t = new TextStyle();
            t.setColor(color);
            t.setSize(fontSize);
            Point p = new Point(fx, fy);
            t.setFontName(fontName);
            t.setBold(bold);
            t.setItalic(italic);
            t.label = txt;

            //Compute box
            Paint txtPaint = new Paint();
            txtPaint.setColor(t.getFont().color);
            txtPaint.setStyle(Paint.Style.FILL);
            txtPaint.setTypeface(t.getTypeface(context));
            float tScale;
            // Sizes of 300 and more are measured at 300 and scaled up, in the same way drawTexts
            // draws them.
            if (fHeight < 300) {
                txtPaint.setTextSize(fontSize);
                tScale = 1;
            } else {
                txtPaint.setTextSize(300);
                tScale = fontSize / 300f;
            }
            txtPaint.setAntiAlias(true); // Enable Antialias on our paint
            txtPaint.setSubpixelText(true);
            txtPaint.setDither(true);
            int textWidth = (int) (txtPaint.measureText(txt) * tScale / 2.f);
            // Centres the text horizontally by moving its start left by half the measured width.
            t.offset = new Point(p.x - textWidth, p.y);

            // The new text is added at the end of the list and selected, without entering editing.
            addText(t);
            selectText(textStyles.size() - 1);
        }catch (Throwable tr){
            AppUtils.logException(tr);
        }
    }

    public final void addTextAt(int x, int y){
        caretAtEnd = true;
        TextStyle t = new TextStyle();
        t.setColor(color);
        // The first default size is pageHeight / 30, stored so that later texts reuse it: 1500
        // gives 50.
        if(size == -1)
            size = (int)(pageHeight / 30f);
        t.setSize(size);
        // The tap point becomes the new text's baseline start in document units.
        Point p = toDocumentPoint(new Point(x, y));
        t.offset = new Point(p.x, p.y);
        t.label = "";
        t.setFontName(fontName);
        t.setBold(bold);
        t.setItalic(italic);
        addText(t);

        // The empty item is both selected and edited, so finishEditing removes it if it is left
        // without a label.
        selectedText = textStyles.size() - 1;
        editingText = selectedText;

        showKeyboard();
        setText("");
        // Enters editing directly, skipping loadSelectedStyle, so no saved style snapshot is taken
        // here.
        mode = 2;
        editor.startTypingNewText(null);
    }

    public final void selectPen(int index) {
        try {
            // The editor, when set, shows the toolbar for the stroke's kind.
            selectedPen = index;
            if (editor != null) {
                editor.showPenMarkerToolbar(pens.get(index).marker);
            }
        }catch (Throwable tr){AppUtils.logException(tr);}
    }

    public void clearPenSelection(){
        // Only the stroke index is reset; other selections stay.
        selectedPen = -1;
        if (editor != null) {
            editor.showDefaultToolbarAgain();
        }
    }

    public void setPenColor(int color, boolean marker){
        try {
            // The stored color for future strokes of this kind is always updated.
            if (marker)
                markerColor = color;
            else
                penColor = color;
            // Because && binds tighter than ||, this returns when nothing is selected outside pen
            // mode, or in pen mode before a stroke has started.
            if (selectedPen < 0 && mode != 3
                    || ((mode == 3 && !strokeStarted))) return;
            AbxEditPenMarker pen;
            // Recolors the selected stroke, or else the last stroke drawn in this pen session.
            if (selectedPen >= 0)
                pen = pens.get(selectedPen);
            else pen = pens.get(pens.size() - 1);

            pen.setColor(color);
            editor.markDirty();
            invalidate();
        }catch (Throwable tr){AppUtils.logException(tr);}
    }

    public void adjustWidth(int delta, int minDelta){
        try {
            // Same target rule as setPenColor.
            if (selectedPen < 0 && mode != 3
                    || ((mode == 3 && !strokeStarted))) return;
            AbxEditPenMarker pen;
            if (selectedPen >= 0)
                pen = pens.get(selectedPen);
            else pen = pens.get(pens.size() - 1);
            // Markers change by delta and pens by minDelta. The result is clamped to 1..1000, so
            // 995 plus 10 gives 1000.
            int w = pen.getWidth() + (pen.isMarker() ? delta : minDelta);
            w = Math.min(1000, Math.max(1, w));
            pen.setWidth(w);

            // The new width also becomes the default for the next stroke of the same kind.
            if (pen.isMarker())
                markerWidth = w;
            else penWidth = w;
            editor.markDirty();
            invalidate();
        }catch (Throwable tr){AppUtils.logException(tr);}
    }


    public void loadLastSignatureDrawing(String path) throws Exception {
        // An empty list is ignored; otherwise the drawing loads into the most recently added
        // signature.
        if(signatures.size() < 1) return;

        signatures.get(signatures.size() - 1).loadDrawing(path);
    }

    public final void notifyEmptyTap(boolean hadSelection){
        try {
            // The editor is told whether the empty tap cleared a selection.
            if (editor != null)
                editor.setNavigationVisible(hadSelection);
        }catch (Throwable tr){
            AppUtils.logException(tr);
        }
    }

    public void selectLastSignature(){
        // An empty list gives -1, which counts as no selection.
        selectedSignature = signatures.size() - 1;
        if (editor != null)
            editor.showSignatureToolbar();

        if (editor != null)
            editor.applyViewMatrix();
    }

    public void clearTextSelection(){
        // Only the text index is reset; editingText is left for the caller.
        selectedText = -1;
        if (editor != null)
            editor.showDefaultToolbar();
    }

    public void selectSignature(int index) {
        // The editor, when set, shows the signature toolbar and redraws.
        selectedSignature = index;
        if (editor != null)
            editor.showSignatureToolbar();

        if (editor != null)
            editor.applyViewMatrix();
    }

    public void clearSignatureSelection(){
        // Only the signature index is reset, and the editor resets its toolbar.
        selectedSignature = -1;
        if (editor != null)
            editor.resetToolbar();
    }

    public void setTextList(List<TextStyle> items){
        // Copies into the existing list, so a reference taken earlier from getTextList stays
        // current.
        textStyles.clear();

        for(int i = 0; i < items.size(); i++) {
            textStyles.add(items.get(i));
        }
    }

    public void setPensMarkers(List<AbxEditPenMarker> items){
        // Replaces the contents in place, keeping the list object that getPensMarkers returns.
        pens.clear();

        for(int i = 0; i < items.size(); i++) {
            pens.add(items.get(i));
        }
    }

    public void setSignatureList(List<SignatureItem> items){
        // Replaces the contents in place, keeping the list object that getSignatureList returns.
        signatures.clear();

        for(int i = 0; i < items.size(); i++) {
            signatures.add(items.get(i));
        }
    }

    public void addSignature(SignatureItem s){
        // Appended at the end, where loadLastSignatureDrawing and selectLastSignature look for it.
        signatures.add(s);
    }

    public void addText(TextStyle t){
        // Needs the editor to be set for the analytics call; the text is then appended on top of
        // the others.
        AppUtils.logAnalyticsEvent(editor.getApplication(), editor.getApplicationContext(),"P034");
        textStyles.add(t);
        invalidate();
    }

    public void resumeDrawing() {
        // Lets onDraw paint again after pauseDrawing.
        this.suppressDraw = false;
    }

    public void pauseDrawing() {
        this.suppressDraw = true;
    }

    public void setPageSize(long w, long h){
        // Document units that the text sizing, default sizes and line spacing rely on.
        pageWidth = w;
        pageHeight = h;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until an editor is set.
        if (editor == null)
            return;
        long startFrame;
        try {
            // The editor's frame counter is read before drawing and handed to waitForFrame
            // afterwards.
            startFrame = editor.getFrameCount();
        }catch (Throwable tr){
            AppUtils.logException(tr);
            return;
        }

        boolean imageLoaded;
        try {
            // Drawing waits until the zoom view has its page image.
            if (!AppUtils.isBugFixRendererEnabled())
                imageLoaded = ((AbxZoomableImageViewNormal) zoomView).isImageLoaded();
            else imageLoaded = ((AbxZoomableImageViewWithBugFix) zoomView).isImageLoaded();
        }catch (Throwable tr){
            AppUtils.logException(tr);
            return;
        }
        try {
            if (zoomView == null)
                return;
            if (suppressDraw)
                return;
            if (!imageLoaded)
                return;

            // A changed canvas size asks the editor to apply the view matrix again and skips this
            // frame.
            if (canvasWidth != canvas.getWidth() || canvasHeight != canvas.getHeight()) {
                canvasWidth = canvas.getWidth();
                canvasHeight = canvas.getHeight();
                if (editor != null)
                    editor.applyViewMatrix(true);
                return;
            }

            //Get image transformations
            Matrix m = editor.getRenderMatrix();

            if (m == null)
                return;
            float z, tx, ty;

            float[] values = new float[9];
            m.getValues(values);
            z = values[0];
            tx = values[2];
            ty = values[5];

            // Layers are drawn bottom to top, with highlights and the caret over all content;
            // drawTexts must run before drawCaret because it computes the bounds the caret uses.
            drawSignatures(canvas, z, tx,ty, false);
            drawPens(canvas, z, tx,ty, false);
            drawTexts(canvas, z, tx,ty);
            drawTextSelection(canvas, z, tx,ty);
            drawSignatureSelection(canvas, z, tx,ty);
            drawPenSelection(canvas, z, tx,ty);
            drawCaret(canvas, z, tx,ty);

            if(this.editor != null) this.editor.waitForFrame(startFrame);
        }catch (Throwable tr){
            AppUtils.logException(tr);
        }
    }


    public final void drawSignatures(Canvas canvas, float z, float tx, float ty, boolean isPrinting){

        AppUtils.dpToPx(this.context, 5);
        // Only type 2 signatures are drawn here. The canvas is translated by the page offset and
        // scaled by the signature's scale times the zoom, so each draws in its own units at the
        // origin.
        for (int i = 0; i < signatures.size(); i++) {
            SignatureItem s = signatures.get(i);
            if(s.type == 2){
                s.drawing.setScale(s.scaleX);
                canvas.save();
                canvas.translate(tx, ty);
                canvas.scale(s.drawing.scale * z, s.drawing.scale * z);
                s.draw(canvas, 0, 0, 1, isPrinting);
                canvas.restore();
            }
        }
    }

    public final void drawPens(Canvas canvas, float z, float tx, float ty, boolean isPrinting){
        AbxEditPenMarker p;
        // Each stroke is prepared, then drawn in its own units under a canvas translated by the
        // page offset and scaled by its scale times the zoom.
        for (int i = 0; i < pens.size(); i++) {
            p = pens.get(i);
            p.prepareDraw();
            canvas.save();
            canvas.translate(tx, ty);
            canvas.scale(p.scale * z, p.scale * z);
            p.draw(canvas, 0, 0, 1, fillHighlight, strokeHighlight, isPrinting);
            canvas.restore();
        }
    }

    public final void drawPenSelection(Canvas canvas, float z, float tx, float ty){
        // The highlight is hidden while the stroke is dragged.
        if(movingPen)
            return;
        if(selectedPen > -1){
            Rect r = pens.get(selectedPen).getScreenBounds((int)tx,(int)ty,z);
            canvas.drawRect(r, fillHighlight);
            canvas.drawRect(r, strokeHighlight);
        }
    }

    public final void drawSignatureSelection(Canvas canvas, float z, float tx, float ty){
        // The highlight is hidden while the signature is dragged.
        if(movingSignature)
            return;
        if(selectedSignature > -1){
            Rect r = signatures.get(selectedSignature).getScreenBounds((int)tx,(int)ty,z);
            canvas.drawRect(r, fillHighlight);
            canvas.drawRect(r, strokeHighlight);
        }
    }

    public final void drawTextSelection(Canvas canvas, float z, float tx, float ty){
        if(movingText)
            return;
        // Skips an index that is outside the list.
        if(textStyles.size() > selectedText && selectedText > -1){
            Rect t = textStyles.get(selectedText).padding;
            // The screen rectangle is grown by 5 px on each side so that the outline clears the
            // glyphs.
            Rect r = new Rect((int)(z * t.left + tx) - 5, (int)(z * t.top + ty)-5,(int)(z * t.right + tx) + 5,(int)(z * t.bottom + ty)+5);
            canvas.drawRect(r, fillHighlight);
            canvas.drawRect(r, strokeHighlight);

            // A scroll requested by requestRedraw runs here, once the padding has been measured in
            // this frame.
            if(pendingScroll){
                pendingScroll = false;
                scrollToSelected();
            }
        }
    }

    public final void drawCaret(Canvas canvas, float z, float tx, float ty){
        if(editingText >= 0 && editor != null && caretVisible) {
            // Skips an index that is outside the list.
            if(textStyles.size() <= editingText)
                return;
            Rect r = textStyles.get(editingText).bounds;
            // An empty text has no width, so the caret is drawn at the middle of its bounds;
            // otherwise at the right edge, inset 2 px, and 2 px short of the top and bottom.
            if(textStyles.get(editingText).text.equals(""))
                canvas.drawLine((int)(z * (r.left + r.width() / 2)) + (int)tx,(int)(z * r.top) + (int)ty+2,(int)(z * (r.left + r.width() / 2)) + (int)tx,(int)(z * r.bottom) + (int)ty-2, caretPaint);
            else
                canvas.drawLine((int)(z * r.right) + (int)tx-2,(int)(z * r.top) + (int)ty+2,(int)(z * r.right) + (int)tx-2,(int)(z * r.bottom) + (int)ty-2, caretPaint);
        }
    }

    public final void drawTexts(Canvas canvas, float z, float tx, float ty){
        if(textStyles.size() < 1) return;

        for(int i = 0; i < textStyles.size(); i++) {
            TextStyle t = textStyles.get(i);
            textPaint.setColor(t.getFont().color);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTypeface(t.getTypeface(context));
            float tScale;
            // Sizes of 300 and more draw at text size 300 on a canvas scaled by size / 300: size
            // 600 gives scale 2.
            if (t.getFont().size < 300) {
                textPaint.setTextSize(t.getFont().size);
                tScale = 1;
            } else {
                textPaint.setTextSize(300);
                tScale = t.getFont().size / 300f;
            }
            textScale = tScale;
            textPaint.setAntiAlias(true); // Enable Antialias on our paint
            textPaint.setSubpixelText(true);
            textPaint.setDither(true);

            Point p = t.offset;
            float x = p.x;
            float y = p.y;

            canvas.save();
            // Positions are divided by z times tScale so that, after this scaling, a document x
            // lands at z times x plus tx on screen.
            canvas.scale(z * tScale, z * tScale);
            // The item being edited draws its working text; every other item draws its committed
            // label.
            if(i == editingText){
                float width = textPaint.measureText(t.text);
                // Padding is remeasured every frame in document units, from the baseline start up
                // by the ascent and down by the descent. Hit tests and selection use it.
                t.padding.set((int) x, (int) ((textPaint.ascent()*tScale) + y), (int) (x + width*tScale), (int) ((textPaint.descent()*tScale) + y));
                if (caretAtEnd) {
                    t.bounds.set(t.padding.left, t.padding.top, t.padding.right, t.padding.bottom);
                } else {
                    float w = measureTextPrefix(t.text, getSelectionStart());
                    t.bounds.set(t.padding.left, t.padding.top, t.padding.left + (int) (w * tScale), t.padding.bottom);
                }
                canvas.drawText(t.text, x / tScale + tx / z / tScale, y / tScale + ty / z / tScale, textPaint);
            }
            else{
                float width = textPaint.measureText(t.label);
                t.padding.set((int) x, (int) ((textPaint.ascent()*tScale) + y), (int) (x + width*tScale), (int) ((textPaint.descent()*tScale) + y));
                if (caretAtEnd) {
                    t.bounds.set(t.padding.left, t.padding.top, t.padding.right, t.padding.bottom);
                } else {
                    float w = measureTextPrefix(t.label, getSelectionStart());
                    t.bounds.set(t.padding.left, t.padding.top, t.padding.left + (int) (w * tScale), t.padding.bottom);
                }
                canvas.drawText(t.label, x / tScale + tx / z / tScale, y / tScale + ty / z / tScale, textPaint);
            }
            canvas.restore();
        }
    }

    /**
     * Changes only the current style, which new texts use; no existing item is changed.
     */
    public void setCurrentStyle(int color, int size, String fontName, boolean bold, boolean italic) {
        this.color = color;
        this.size = size;
        this.fontName = fontName;
        this.bold = bold;
        this.italic = italic;
        invalidate();
    }

    public void setCurrentFont(TextFont font){
        this.color = font.color;
        this.size = font.size;
        this.fontName = font.name;
        this.bold = font.bold;
        this.italic = font.italic;
        // Needs a selected text, because the font is also applied to that item.
        TextStyle t = textStyles.get(selectedText);
        t.applyFont(context, font.color, font.size, font.name, font.bold, font.italic);
        invalidate();
    }

    public TextFont getCurrentFont(){
        // A new snapshot, so later style changes do not alter it.
        return new TextFont(
                this.color,
                this.size,
                this.fontName,
                this.bold,
                this.italic
        );
    }

    public Typeface getDefaultTypeface(){
        // Typeface for the current style, from AppUtils.
        return AppUtils.getTypeface(context, fontName, bold, italic);
    }

    public void increaseSize() {
        // An unset size (-1) is left unchanged.
        if(size == -1)
            return;
        int fHeight = size;
        fHeight += 5;
        size = fHeight;

        // Writes straight into the selected item's font, so a text must be selected.
        TextStyle t = textStyles.get(selectedText);
        t.getFont().size = size;
        invalidate();
    }

    public void decreaseSize() {
        int fHeight = size;
        // Shrinks in steps of 5 only while above 7: 12 becomes 7, and 7 stays.
        if (fHeight > 7) {
            fHeight -= 5;
            size = fHeight;
            TextStyle t = textStyles.get(selectedText);
            t.getFont().size = size;
            invalidate();
        }
    }

    public String exportDocument(
            String thumbnailPath,
            String imagePath,
            boolean singleFile,
            String previewPath,
            int dpi){

        try {
            // Hands the three annotation lists and the paths to the exporter; any failure is
            // logged and an empty string is returned.
            return DocumentExporter.export(thumbnailPath, imagePath, previewPath, signatures, pens, textStyles, context);
        }catch (Throwable tr){
            AppUtils.logException(tr);
            return "";
        }
    }

}
