// Stand-in for libVLC's MediaPlayer class (no native player: it requests the stream URL and simulates playback time).
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer
{
    private static final int NOTHING = Media.State.NothingSpecial, OPENING = Media.State.Opening, PLAYING = Media.State.Playing;
    private static final int PAUSED = Media.State.Paused, STOPPED = Media.State.Stopped, ENDED = Media.State.Ended, ERROR = Media.State.Error;

    public interface EventListener
    {
        void onEvent(MediaPlayer.Event event);
    }

    public static class Event
    {
        public static final int Opening = 0x102, Buffering = 0x103, Playing = 0x104, Paused = 0x105, Stopped = 0x106;
        public static final int EndReached = 0x109, EncounteredError = 0x10a, TimeChanged = 0x10b, LengthChanged = 0x111;

        public final int type;
        private final long value;
        private final float buffering;

        Event(int type, long value, float buffering)
        {
            this.type = type;
            this.value = value;
            this.buffering = buffering;
        }

        public long getTimeChanged()
        {
            return value;
        }

        public long getLengthChanged()
        {
            return value;
        }

        public float getBuffering()
        {
            return buffering;
        }
    }

    private final LibVLC libVLC;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private final Runnable tick = this::tick;
    private volatile int generation;
    private Media media;
    private EventListener listener;
    private boolean seekable;
    private int state = NOTHING;
    private long baseTime, baseUptime, length;

    public MediaPlayer(LibVLC libVLC)
    {
        this.libVLC = libVLC;
    }

    public void setMedia(Media media)
    {
        stop();
        this.media = media;
    }

    public void setEventListener(EventListener listener)
    {
        this.listener = listener;
    }

    public IVLCVout getVLCVout()
    {
        return vout;
    }

    /**
     * Unlike libVLC, which opens and decodes the media natively, play() here only GETs the URI on
     * a daemon thread and reads at most 1 MiB of it. The answer later gives Playing, or
     * EncounteredError on a status outside 200 to 399 or an I/O failure.
     */
    public void play()
    {
        if (state == PLAYING || state == OPENING || (state != PAUSED && media == null))
        {
            return;
        }
        if (state == PAUSED)
        {
            startClock(baseTime);
            state = PLAYING;
            emit(Event.Playing, 0, 0);
            scheduleTick();
            return;
        }
        int gen = ++generation;
        state = OPENING;
        baseTime = 0;
        length = 0;
        seekable = false;
        emit(Event.Opening, 0, 0);
        String url = String.valueOf(media.getUri());
        String userAgent = libVLC == null ? null : libVLC.getHttpUserAgent();
        Thread thread = new Thread(() -> request(gen, url, userAgent), "libvlc-stand-in-open");
        thread.setDaemon(true);
        thread.start();
    }

    public void pause()
    {
        if (state != PLAYING)
        {
            return;
        }
        baseTime = getTime();
        state = PAUSED;
        handler.removeCallbacks(tick);
        emit(Event.Paused, 0, 0);
    }

    public void stop()
    {
        generation++;
        handler.removeCallbacks(tick);
        baseTime = 0;
        length = 0;
        seekable = false;
        if (state != NOTHING && state != STOPPED)
        {
            state = STOPPED;
            emit(Event.Stopped, 0, 0);
        }
    }

    public void release()
    {
        stop();
        listener = null;
        media = null;
    }

    public boolean isPlaying()
    {
        return state == PLAYING;
    }

    public int getPlayerState()
    {
        return state;
    }

    public long getTime()
    {
        if (state != PLAYING)
        {
            return baseTime;
        }
        long time = baseTime + (SystemClock.uptimeMillis() - baseUptime);
        return length > 0 ? Math.min(time, length) : time;
    }

    public void setTime(long ms)
    {
        if (!seekable)
        {
            return;
        }
        startClock(Math.max(0, Math.min(ms, length)));
        if (state == PLAYING)
        {
            scheduleTick();
        }
    }

    public long getLength()
    {
        return length;
    }

    public boolean isSeekable()
    {
        return seekable;
    }

    /** Background thread: GET the URL, read (at most 1 MiB of) the body; -1 means error, else length in ms. */
    private void request(int gen, String url, String userAgent)
    {
        long result;
        URLConnection connection = null;
        try
        {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (userAgent != null)
            {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection instanceof HttpURLConnection http ? http.getResponseCode() : 200;
            if (code < 200 || code >= 400)
            {
                throw new IOException("HTTP " + code);
            }
            // Length comes only from the X-Content-Duration header in seconds, so 90.5 gives
            // 90,500 ms. Without it the item stays unseekable with length 0, whereas libVLC takes
            // length from the media itself.
            result = durationMs(connection.getHeaderField("X-Content-Duration"));
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[8192];
                long total = 0;
                int n;
                while (gen == generation && total < (1 << 20) && (n = in.read(buffer)) != -1)
                {
                    total += n;
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            result = -1;
        }
        finally
        {
            if (connection instanceof HttpURLConnection http)
            {
                http.disconnect();
            }
        }
        long outcome = result;
        handler.post(() -> opened(gen, outcome));
    }

    private static long durationMs(String seconds)
    {
        try
        {
            return seconds == null ? 0 : Math.max(0, Math.round(Double.parseDouble(seconds.trim()) * 1000));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private void opened(int gen, long durationMs)
    {
        if (gen != generation || state != OPENING)
        {
            return;
        }
        if (durationMs < 0)
        {
            state = ERROR;
            emit(Event.EncounteredError, 0, 0);
            return;
        }
        emit(Event.Buffering, 0, 100f);
        startClock(0);
        state = PLAYING;
        emit(Event.Playing, 0, 0);
        if (durationMs > 0)
        {
            length = durationMs;
            seekable = true;
            emit(Event.LengthChanged, length, 0);
        }
        scheduleTick();
    }

    private void tick()
    {
        if (state != PLAYING)
        {
            return;
        }
        long time = getTime();
        if (length > 0 && time >= length)
        {
            baseTime = length;
            state = ENDED;
            emit(Event.EndReached, 0, 0);
            return;
        }
        emit(Event.TimeChanged, time, 0);
        scheduleTick();
    }

    private void scheduleTick()
    {
        handler.removeCallbacks(tick);
        long delay = length > 0 ? Math.max(1, Math.min(500, length - getTime())) : 500;
        handler.postDelayed(tick, delay);
    }

    private void startClock(long time)
    {
        baseTime = time;
        baseUptime = SystemClock.uptimeMillis();
    }

    private void emit(int type, long value, float buffering)
    {
        Event event = new Event(type, value, buffering);
        handler.post(() ->
        {
            EventListener current = listener;
            if (current != null)
            {
                current.onEvent(event);
            }
        });
    }

    private static final class Vout implements IVLCVout
    {
        private final List<Callback> callbacks = new ArrayList<>();
        private int width, height;

        /**
         * The view is ignored and nothing is rendered, unlike libVLC.
         */
        @Override
        public void setVideoView(SurfaceView videoView)
        {
        }

        @Override
        public void addCallback(Callback callback)
        {
            callbacks.add(callback);
        }

        /**
         * Calls onSurfacesCreated at once, on the caller's thread, for every callback, whereas
         * libVLC calls it once its surfaces are ready.
         */
        @Override
        public void attachViews()
        {
            for (Callback callback : new ArrayList<>(callbacks))
            {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void setWindowSize(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
    }
}
