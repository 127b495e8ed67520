package com.alleria.kidscare.configurations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view that activity_decoder lays over the QR reader.
 */
public class PointsOverlayView extends View {

    public PointsOverlayView(Context context) {
        super(context);
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
