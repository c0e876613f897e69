// Stand-in for libVLC's IVLCVout interface (no native player: no real video output).
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

/**
 * Declares fewer methods than libVLC's IVLCVout, which also has detachViews and removeCallback.
 */
public interface IVLCVout
{
    void setVideoView(SurfaceView videoView);

    void addCallback(Callback callback);

    void attachViews();

    void setWindowSize(int width, int height);

    interface Callback
    {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }
}
