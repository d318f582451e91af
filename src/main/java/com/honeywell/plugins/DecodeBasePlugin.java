/*
 * A base plugin view that draws a crosshair aimer and a line of prompt text over the camera
 * preview. Every draw recomputes the aimer and text sizes from the view's width, height and
 * orientation. Public setters and protected flags choose what is drawn and whether sound,
 * vibration, flash and auto-contrast are used. onStart turns the flash on through the shared
 * HSMDecoder when it is enabled, and onStop turns it off if it is on. With auto-contrast on, each
 * camera frame picks white or black text from the frame's bottom bytes. A horizontal fling near
 * the right edge opens or closes the settings-bar flag.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;

/**
 * This is the decode base plugin class (used for a generic view)
 */
public abstract class DecodeBasePlugin extends SwiftPlugin implements GestureDetector.OnGestureListener {

    /**
     * Half-length of each crosshair line in pixels: width/15 in portrait, width/19 otherwise. A
     * 1080 px portrait view gives 72, so each line spans 144 px.
     */
    private int aimerSize;

    private Context appContext;
    private HSMDecoder decoder;
    /**
     * Half of the last width and height given to adjustGUIScalars. onFling treats halfWidth * 2 as
     * the view width.
     */
    private int halfHeight;
    private int halfWidth;

    /**
     * The hide flags are separate from the enable flags. The aimer is drawn only when enableAimer
     * is true and hideAimer is false.
     */
    protected boolean hideAimer;
    protected boolean hideOverlayText;

    protected boolean enableAimer;
    protected boolean enableFlash;
    protected boolean enableAutoContrast;
    protected boolean enableSettingsBar;
    protected boolean isSettingsBarOpen;
    protected boolean enableSound;
    /**
     * The constructor leaves this at Java's default of false, so vibrateIfEnabled acts only after
     * a subclass sets it.
     */
    protected boolean enableVibrator;

    protected String overlayText;

    private Paint paintAimer;
    private Paint paintBlack;
    private Paint paintText;
    private Paint paintSettingsText;
    private Paint paintSettingsBar;

    //constructor
    public DecodeBasePlugin(Context context) {
        super(context);
        // Any failure while building the paints is logged and not rethrown, so the view is still
        // constructed.
        try {
            appContext = context;
            paintAimer = new Paint();
            paintAimer.setStyle(Paint.Style.FILL_AND_STROKE);
            paintAimer.setColor(Color.argb(255, 238, 49, 36));
            paintAimer.setStrokeWidth(2);

            paintBlack = new Paint();
            paintBlack.setStyle(Paint.Style.STROKE);
            paintBlack.setColor(Color.argb(185, 40, 40, 40));
            paintBlack.setStrokeWidth(6);

            paintSettingsText = new Paint();
            paintSettingsText.setStyle(Paint.Style.FILL_AND_STROKE);
            paintSettingsText.setColor(Color.WHITE);
            paintSettingsText.setStrokeWidth(1);
            // These starting text sizes last only until the first size change or draw, when
            // adjustGUIScalars replaces them.
            paintSettingsText.setTextSize(45);
            paintSettingsText.setShadowLayer(2.0f, 2, 2, Color.BLACK);


            paintText = new Paint();
            paintText.setStyle(Paint.Style.FILL);
            paintText.setColor(Color.WHITE);
            paintText.setStrokeWidth(2);
            paintText.setTextSize(35);
            paintText.setShadowLayer(2.0f, 2, 2, Color.BLACK);

            paintSettingsBar = new Paint();
            paintSettingsBar.setStyle(Paint.Style.FILL_AND_STROKE);
            paintSettingsBar.setColor(Color.GRAY);
            paintSettingsBar.setAlpha(75);
            paintSettingsBar.setShadowLayer(6.0f, -6, 0, Color.BLACK);


            enableAimer = true;
            enableSound = true;
            enableFlash = false;
            enableAutoContrast = false;
            enableSettingsBar = false;

            isSettingsBarOpen = false;

            overlayText = "Place barcode completely inside viewfinder";

            hideAimer = false;
            hideOverlayText = false;
        }catch (Exception ex){
            HSMLog.e(ex);
        }
    }

    //configures the aimer and paints
    private void adjustGUIScalars(int w, int h) {
        try {
            // Landscape, or any other orientation, uses the smaller divisor 19, so the aimer stays
            // smaller relative to the wider view.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                aimerSize = w / 15;
            else
                aimerSize = w / 19;

            // Integer division, capped at 43. Width 1080 gives min(43, 43) = 43, and width 720
            // gives 28.
            paintText.setTextSize(Math.min(w / 25, 43));
            // Width 1080 gives a settings text size of 25, with no cap.
            paintSettingsText.setTextSize(w / 42);

            // Integer halves: an odd width of 1081 gives 540.
            halfWidth = w / 2;
            halfHeight = h / 2;

        }catch (Exception ex){
            HSMLog.e(ex);
        }
    }

    protected void beepIfSoundEnabled() {
        if (isSoundEnabled()) {
            SwiftPluginHelper.beep(appContext);
        }
    }

    public void enableAimer(boolean enabled) {
        enableAimer = enabled;
    }

    public void enableFlash(boolean enabled) {
        enableFlash = enabled;
    }

    public void enableSound(boolean enabled) {
        enableSound = enabled;
    }

    public boolean isSoundEnabled() {
        return enableSound;
    }

    public boolean isVibrationEnabled() {
        return enableVibrator;
    }

    @Override
    protected void onDecode(HSMDecodeResult[] results) {
        super.onDecode(results);
    }

    //called to draw on the canvas
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Sizes are recomputed on every draw, so an orientation change takes effect even when
            // onSizeChanged does not run.
            adjustGUIScalars(getWidth(), getHeight());
            if ((enableAimer && !hideAimer)) {
                SwiftPluginHelper.drawAimer(canvas, halfWidth, halfHeight, aimerSize, paintAimer);
            }

            //draw the scanned text
            if (overlayText.length() > 0 && !hideOverlayText) {
                // Centers the text horizontally. The baseline sits one text size above the bottom
                // edge, so with height 1920 and size 43 the baseline is at y = 1877.
                int textLength = (int) paintText.measureText(overlayText);
                canvas.drawText(overlayText, halfWidth - textLength / 2, getHeight() - paintText.getTextSize(), paintText);
            }


        } catch (Exception e) {
            HSMLog.e(e);
        }
        // Invalidating inside onDraw schedules the next draw, so the view redraws continuously.
        // This runs even when drawing threw.
        invalidate();

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    //handles a fling gesture to open the settings bar
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            float x1 = e1.getRawX();
            float x2 = e2.getRawX();
            //swipe left to right
            if (x1 < x2 && x2 >= halfWidth * 2 - 100) {
                isSettingsBarOpen = false;
            } //swipe right to left
            else if (x1 > x2 && x1 >= halfWidth * 2 - 100) {
                isSettingsBarOpen = true;
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    //called with image data
    @Override
    protected void onImage(byte[] data, int width, int height)
    {
        try {
            super.onImage(data, width, height);
            if (enableAutoContrast) {
                // Start index of the row at (height - text size). For a 640x480 frame with text
                // size 35, this is 640 * 445 = 284800. Bytes from there to the end of the array
                // are summed.
                int y = (int) (width * (height - paintText.getTextSize()));
                int sum = 0;

                while (y < data.length)
                    sum += data[y++];
                // The sum is divided by the length of the whole array, not just the sampled part.
                // With integer division, the test is true only when that average is above zero.
                if (((sum / data.length) + 127) > 127) //checks if image is light or dark so we know whether to show white or black text
                    paintText.setColor(Color.WHITE);
                else
                    paintText.setColor(Color.BLACK);
            }
        }catch (Exception ex)
        {
            HSMLog.e(ex);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    //called when size is changed
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustGUIScalars(w, h);
    }

    //called when the plugin is started
    @Override
    protected void onStart() {

        try {
            super.onStart();
            // The decoder reference is kept so onStop can turn the flash off. onStop checks for
            // null in case onStart never got this far.
            decoder = HSMDecoder.getInstance(appContext);

            if (enableFlash)
                decoder.toggleFlash(true);
        }catch(Exception ex)
        {
            HSMLog.e(ex);
        }
    }

    //called when the plugin stops
    @Override
    protected void onStop() {
        try {
            super.onStop();
            // The flash is turned off only if the decoder reports it on, so a flash that was never
            // enabled is not toggled.
            if (decoder != null && decoder.isFlashToggled()) {
                decoder.toggleFlash(false);
            }
        }catch (Exception ex)
        {
            HSMLog.e(ex);
        }
    }




    public void setAccentColor(int color)
    {
    }

    public void setAimerColor(int color) {
        paintAimer.setColor(color);
    }

    public void setHideAimer(boolean hide) {
        hideAimer = hide;
    }

    /**
     * An empty string hides the overlay text, because onDraw draws it only when its length is
     * above 0.
     */
    public void setText(String pluginText) {
        overlayText = pluginText;
    }

    public void setTextColor(int color) {
        paintText.setColor(color);
    }


    protected void vibrateIfEnabled() {
        if (isVibrationEnabled()) {
            SwiftPluginHelper.vibrate(appContext);
        }
    }
}
