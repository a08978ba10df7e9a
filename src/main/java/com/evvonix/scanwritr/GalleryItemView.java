/*
 * Draws one grid item and keeps the state that the adapter and the drag code ask of it. The
 * adapter's getView calls bind on a new or recycled view; bind sets the picture, title, check and
 * highlight and clears the drag state. The drag code then sets the dragging flag and the gap
 * lines, and dispatchDraw paints the lines over the children. A tap on the check mark goes back to
 * the adapter, which owns the selection and redraws the grid.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * An item of the library grid (made by ScanDocument): the thumbnail, the title and the check mark
 * of a document, folder or page, with the gap lines a drag shows before or after it. Its tag is
 * the item's absolute path.
 */
public class GalleryItemView extends FrameLayout {
    public ScanDocument adapter;
    /**
     * Stays -1 until the first bind.
     */
    public int position = -1;
    public String path;
    public Bitmap bitmap;
    public boolean checked;
    public boolean dragging;
    public boolean frontIndicator;
    public boolean rearIndicator;
    /**
     * Both gap lines share this flag, so whichever setter ran last decides the width of both
     * lines.
     */
    public boolean thickIndicator;
    public boolean fullHeightIndicator;
    public final ImageView thumbView;
    public final TextView titleView;
    public final ImageView checkView;
    public final Paint indicatorPaint = new Paint();

    public GalleryItemView(Context context) {
        super(context);
        inflate(context, R.layout.gallery_item, this);
        thumbView = findViewById(R.id.galleryItemThumb);
        titleView = findViewById(R.id.galleryItemTitle);
        checkView = findViewById(R.id.galleryItemCheck);
        // The tap goes through the adapter rather than calling setChecked here. That keeps the
        // adapter's selection set as the one record of what is checked, and the rebind that
        // follows shows it.
        checkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChecked();
            }
        });
        indicatorPaint.setColor(AppUtils.getThemeColor(context, R.attr.generalTint));
        setWillNotDraw(false);
    }

    public void bind(ScanDocument adapter, int position, File file, String title, Bitmap bitmap, boolean checked,
                     boolean highlighted, int width) {
        this.adapter = adapter;
        this.position = position;
        this.path = file.getAbsolutePath();
        this.bitmap = bitmap;
        setTag(path);
        thumbView.setImageBitmap(bitmap);
        titleView.setText(title);
        setChecked(checked);
        setActivated(highlighted);
        // A positive width makes the thumbnail area as tall as the column is wide, giving a
        // square. A width of 0 or less keeps the layout's height.
        if (width > 0) {
            thumbView.getLayoutParams().height = width;
        }
        // A recycled view may still carry the drag state of the item it showed before, so that
        // state is cleared. The thick and full-height flags are left alone, because they matter
        // only once a setter shows a line again.
        dragging = false;
        frontIndicator = false;
        rearIndicator = false;
        setAlpha(1f);
    }

    public int getPosition() {
        return position;
    }

    /** The item's file (a page's .twf, a document or a folder). */
    public String getTwfFile() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        checkView.setSelected(checked);
    }

    public void toggleChecked() {
        adapter.setSelected(position, !checked);
    }

    /** While dragged the item shows dimmed (with dim). */
    public void setDragging(boolean dragging, boolean dim) {
        this.dragging = dragging;
        setAlpha(dragging && dim ? 0.4f : 1f);
    }

    public boolean isDragging() {
        return dragging;
    }

    /** The line before the item, where a drop would put the dragged items. */
    public void setFrontIndicator(boolean show, boolean thick) {
        frontIndicator = show;
        thickIndicator = thick;
        invalidate();
    }

    /** The line after the item; fullHeight draws it beside the title too. */
    public void setRearIndicator(boolean show, boolean thick, boolean fullHeight) {
        rearIndicator = show;
        thickIndicator = thick;
        fullHeightIndicator = fullHeight;
        invalidate();
    }

    public boolean hasFrontIndicator() {
        return frontIndicator;
    }

    public boolean hasRearIndicator() {
        return rearIndicator;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The children draw first, so the lines lie on top of the thumbnail. A line is 3 dp wide,
        // or 6 dp when thick. It reaches down to the thumbnail's bottom edge, or with fullHeight
        // to the view's bottom.
        super.dispatchDraw(canvas);
        float width = AppUtils.dpToPx(getContext(), thickIndicator ? 6 : 3);
        float bottom = fullHeightIndicator ? getHeight() : thumbView.getBottom();
        if (frontIndicator) {
            canvas.drawRect(0, 0, width, bottom, indicatorPaint);
        }
        if (rearIndicator) {
            canvas.drawRect(getWidth() - width, 0, getWidth(), bottom, indicatorPaint);
        }
    }
}
