/*
 * Adds a hidden gesture to a WebView: when one finger lifts while three are down, it asks
 * VivaLogUploadService to start a log upload. Every touch event, the gesture included, is then
 * passed to the normal WebView handling, so scrolling and taps keep working.
 */
package com.nordelia.viva.web;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;

import com.nordelia.viva.logging.VivaLogUploadService;

import logging.Logger2;

public class VivaWebview extends WebView {

    public VivaWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting a finger of a three-finger touch uploads the log file
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_POINTER_UP) {
            int pointerCount = event.getPointerCount();
            // During ACTION_POINTER_UP the pointer count still includes the finger being lifted,
            // so 3 means three fingers were down just before it.
            if (pointerCount == 3) {
                if (Logger2.isLoggable(Log.DEBUG)) {
                    Logger2.debug("Attempt to upload log file");
                }
                VivaLogUploadService.startUpload(getContext(), 0, true);
            }
        }
        // The gesture does not consume the event; super must still run for the page to react to
        // the touch.
        return super.onTouchEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return super.onCreateInputConnection(outAttrs);
    }
}
