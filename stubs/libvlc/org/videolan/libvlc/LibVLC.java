// Stand-in for libVLC's LibVLC class (no native player: it only keeps the HTTP user agent).
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC
{
    private String httpUserAgent;

    /**
     * Context and options are ignored here, whereas libVLC builds a native instance from them.
     */
    public LibVLC(Context context, ArrayList<String> options)
    {
    }

    public void setUserAgent(String name, String http)
    {
        httpUserAgent = http;
    }

    public void release()
    {
    }

    String getHttpUserAgent()
    {
        return httpUserAgent;
    }
}
