/*
 * Callback for a libVLC video output: when its surfaces are created it sets that output's window
 * size to the display size in pixels; their destruction needs no action here.
 */
package unnamed;

import android.util.DisplayMetrics;

import com.syrerix.code.PlayerActivity;

import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Gives the player's video output the window size once its surfaces exist.
 */
public class VideoViewCallback implements IVLCVout.Callback
{
    private final PlayerActivity activity;
    private final IVLCVout vlcVout;

    public VideoViewCallback(PlayerActivity activity, IVLCVout vlcVout)
    {
        this.activity = activity;
        this.vlcVout = vlcVout;
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout)
    {
        // Uses the display metrics, not a view's size, and applies them to the output given at
        // construction rather than to the vout argument.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        vlcVout.setWindowSize(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout)
    {
    }
}
