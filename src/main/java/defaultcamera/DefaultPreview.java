/*
 * A TextureView that hands its surface to the shared camera2 camera. Attaching the view opens the
 * camera, and each new surface texture is wrapped in a Surface and passed on, which restarts the
 * capture session. startScanning and stopScanning only turn frame delivery to the decoder on and
 * off. destroy also stops the preview and releases the surface.
 */
package defaultcamera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/** Shows the camera2 preview; the camera opens while this view is attached. */
public class DefaultPreview extends TextureView implements TextureView.SurfaceTextureListener {
    private final DefaultCamera camera;
    private Surface surface;

    public DefaultPreview(Context context) {
        super(context);
        camera = DefaultCamera.getInstance(context);
        setSurfaceTextureListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        camera.open();
    }

    public void startScanning() {
        // Repeats the open from attach; it does nothing if a device is already open.
        camera.open();
        camera.setScanning(true);
    }

    public void stopScanning() {
        camera.setScanning(false);
    }

    public void destroy() {
        camera.setScanning(false);
        camera.stopPreview();
        if (surface != null) surface.release();
        surface = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        // Handing over the surface rebuilds the capture session so that it includes this surface.
        camera.setPreviewSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        camera.setPreviewSurface(null);
        // Returning true lets the TextureView release the texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
}
