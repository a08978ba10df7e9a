/*
 * Plain AppCompatImageButton with only the two-argument constructor used when a layout inflates it
 * from XML.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * The image button the layouts use (the page slider's page button).
 */
public class AbxImageButton extends AppCompatImageButton {
    public AbxImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
