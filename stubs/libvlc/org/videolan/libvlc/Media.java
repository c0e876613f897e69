// Stand-in for libVLC's Media class (no native player: it only keeps the stream URI).
package org.videolan.libvlc;

import android.net.Uri;

public class Media
{
    /** The states that MediaPlayer.getPlayerState() gives. */
    public static class State
    {
        public static final int NothingSpecial = 0, Opening = 1, Playing = 3, Paused = 4, Stopped = 5, Ended = 6, Error = 7;
    }

    private final Uri uri;

    /**
     * Only keeps the URI, whereas libVLC creates a native media object from it.
     */
    public Media(LibVLC libVLC, Uri uri)
    {
        this.uri = uri;
    }

    Uri getUri()
    {
        return uri;
    }
}
