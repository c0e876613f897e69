/*
 * Writes libVLC player events into PlayerActivity's views and fields. Opening and buffering show
 * the loading bar, while playing, stop and error hide it. A length change stores the length in
 * seconds, and each time change updates the time label and the seek bar and may hide the controls.
 * It reads the activity's seeking and lastControlTime fields, and mediaLength is shared between
 * the length and time cases.
 */
package unnamed;

import android.view.View;

import com.syrerix.code.PlayerActivity;

import org.videolan.libvlc.MediaPlayer;

/**
 * Shows the player's events on PlayerActivity: the loading indicator, the length, the time and the seek bar,
 * and hides the controls 5 s of playback after they were shown.
 */
public class MediaEventListener implements MediaPlayer.EventListener
{
    private final PlayerActivity activity;

    public MediaEventListener(PlayerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onEvent(MediaPlayer.Event event)
    {
        switch (event.type)
        {
            case MediaPlayer.Event.Opening:
                // Resetting the length on open stops the seek bar from moving with the previous
                // media's length until the new one reports its own.
                activity.mediaLength = 0;
                activity.loadingBar.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.Event.Buffering:
                activity.loadingBar.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.Event.Playing:
            case MediaPlayer.Event.Stopped:
            case MediaPlayer.Event.EncounteredError:
                activity.loadingBar.setVisibility(View.GONE);
                break;
            case MediaPlayer.Event.LengthChanged:
                // libVLC reports milliseconds and the field keeps whole seconds: 5 400 500 ms
                // becomes 5400 s, shown as 1:30:00.
                activity.mediaLength = event.getLengthChanged() / 1000;
                activity.durationView.setText(formatTime(activity.mediaLength));
                break;
            case MediaPlayer.Event.TimeChanged:
                long time = event.getTimeChanged();
                // While seeking is set, the time label and the bar are left to the user's drag.
                if (!activity.seeking)
                {
                    long seconds = time / 1000;
                    activity.currentTimeView.setText(formatTime(seconds));
                    if (activity.mediaLength > 0)
                    {
                        // Uses whole seconds: at 1350 s of 5400 s the bar gets 1350 * 100 / 5400 =
                        // 25. The length check avoids dividing by zero before LengthChanged
                        // arrives.
                        activity.progressBar.setProgress((int) (seconds * 100 / activity.mediaLength));
                    }
                }
                // Compared with the playback time in ms, so lastControlTime must hold a playback
                // time too; this check runs even while seeking.
                if (time >= activity.lastControlTime + 5000)
                {
                    activity.playerControls.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Under an hour gives mm:ss, so 75 s is 01:15; from 3600 s on it gives h:mm:ss, so 3725 s is
     * 1:02:05.
     */
    static String formatTime(long seconds)
    {
        if (seconds >= 3600)
        {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
