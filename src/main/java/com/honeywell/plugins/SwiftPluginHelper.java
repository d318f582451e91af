/*
 * Static helpers for user feedback: a beep played through one shared MediaPlayer, a 200 ms
 * vibration, and a crosshair drawn on a canvas.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.honeywell.misc.HSMLog;
import resources.ResourceLookup;

public class SwiftPluginHelper {

    /**
     * Created on the first beep and reused afterwards, with looping off.
     */
    private static MediaPlayer mediaPlayer;

    public static void beep(Context appContext) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(appContext, ResourceLookup.getIdentifier(appContext,"raw", "hsm_beep"));
                mediaPlayer.setLooping(false);
            }

            // A beep already playing is restarted from the beginning, so quick successive decodes
            // each restart the sound.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            }

            mediaPlayer.start();
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public static void vibrate(Context appContext) {
        Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            // VibrationEffect needs API level 26. Any failure here is ignored silently.
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Exception ex) {
        }
    }

    public static void drawAimer(Canvas canvas, int halfWidth, int halfHeight, int viewfinderSize, Paint p) {
        // Two lines crossing at the center, each 2 * viewfinderSize long.
        canvas.drawLine(halfWidth - viewfinderSize, halfHeight, halfWidth + viewfinderSize, halfHeight, p);
        canvas.drawLine(halfWidth, halfHeight - viewfinderSize, halfWidth, halfHeight + viewfinderSize, p);
    }
}
