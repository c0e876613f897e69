// Stand-in for libVLC's Media class (no native player: it only keeps the stream URI).
package org.videolan.libvlc;

import android.net.Uri;

public class Media
{
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri)
    {
        this.uri = uri;
    }

    Uri getUri()
    {
        return uri;
    }
}
