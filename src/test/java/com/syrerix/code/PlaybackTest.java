/*
 * Robolectric tests of the player screen built on AppTest: each test opens the player, works its
 * popup lists, buttons, keys and touches, then checks the views, the stub MediaPlayer's state and
 * the requests the stub IptvService recorded. Playback is asynchronous because the stub
 * MediaPlayer fetches the stream on its own thread and posts its events to the main looper. So
 * after a play, each test waits for a condition or steps the looper before it asserts.
 */
package com.syrerix.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.videolan.libvlc.Media;

import stubs.IptvService;
import unnamed.AppState;
import unnamed.Channel;

public class PlaybackTest extends AppTest
{
    /** Opens a category (and sub-category) of a mode and plays one of its items. */
    private void play(View modeButton, int category, int subcat, int item, int count)
    {
        modeButton.performClick();
        click(player.categoryList, category);
        if (subcat >= 0)
        {
            click(player.subcatList, subcat);
        }
        // The channel list comes from the service, so the count is awaited first; clicking earlier
        // would pick from the list shown before.
        waitFor(() -> player.channelItems.size() == count);
        click(player.channelList, item);
        // The stub reports Playing only after its HTTP open has finished on the main looper, so
        // the caller gets a playing item back.
        waitFor(() -> player.mediaPlayer.isPlaying());
    }

    private void key(int keyCode)
    {
        // Calling onKeyDown directly skips focus dispatch, so the key reaches the activity
        // whichever view holds focus.
        player.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void touch(View view)
    {
        // Only an ACTION_DOWN at (1, 1) is sent, with no UP; the tests below rely on the buttons
        // acting on the down event alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static String text(android.widget.TextView view)
    {
        return view.getText().toString();
    }

    // a live channel gets its stream, names, logo and EPG bar; a movie its VOD bar
    @Test
    public void playsChannelsAndMovies()
    {
        openPlayer();
        play(player.liveButton, 0, -1, 1, 3);
        // Playing item 1 of live category 0 must have requested the stream of channel 102.
        assertTrue(IptvService.requests.contains("/android/getchn?id=102&code=1234&mac=" + AppState.macAddress + "&hash=h1"));
        assertEquals("News", text(player.packageNameView));
        assertEquals("Business Now", text(player.channelNameView));
        // The EPG bar and the logo arrive with later service answers, hence the wait rather than a
        // direct check.
        waitFor(() -> (player.epgBar.getVisibility() == View.VISIBLE) && (player.channelIcon.getDrawable() != null));
        Channel channel = player.currentChannel;
        assertEquals(channel.currentTitle, text(player.epgCurrentTitle));
        assertEquals(channel.nextTitle, text(player.epgNextTitle));
        // EPG times come in Unix seconds, so nextStart is scaled to milliseconds before it is
        // formatted.
        assertEquals(player.timeFormat.format(new Date(channel.nextStart * 1000)), text(player.epgNextStart));
        assertEquals(View.GONE, player.vodBar.getVisibility());

        play(player.movieButton, 0, -1, 0, 3);
        assertTrue(IptvService.requests.contains("/android/getvod?id=301&code=1234&mac=" + AppState.macAddress + "&hash=h1"));
        waitFor(() -> player.vodBar.getVisibility() == View.VISIBLE);
        assertEquals("Year: 2004", text(player.vodYear));
        assertEquals("Genre: Action", text(player.vodGenre));
        assertEquals("Actors: Ann Lee, Bob Stone", text(player.vodActors));
        assertEquals(View.GONE, player.epgBar.getVisibility());
    }

    // loading, duration, time and seek bar, play/pause, previous/next, controls hiding themselves
    @Test
    public void controlsDrivePlayback()
    {
        openPlayer();
        player.movieButton.performClick();
        click(player.categoryList, 0);
        waitFor(() -> player.channelItems.size() == 3);
        player.channelList.performItemClick(null, 0, 0);
        // Steps the main looper one task at a time, at most ten, to catch the loading bar while
        // the stream is still opening; idling further would let the Playing event hide it first.
        for (int i = 0; (i < 10) && (player.loadingBar.getVisibility() != View.VISIBLE); i++)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, player.loadingBar.getVisibility());
        // mediaLength follows the LengthChanged event, which the stub sends only when the answer
        // has an X-Content-Duration header; 5,400 s shows as 1:30:00.
        waitFor(() -> player.mediaLength > 0);
        assertEquals(View.GONE, player.loadingBar.getVisibility());
        assertEquals("1:30:00", text(player.durationView));

        // The checks below bound the controls' hide delay: still shown after 3 s, gone by 5 s.
        player.onBackPressed();
        assertEquals(View.VISIBLE, player.playerControls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Robolectric's clock moves only as the looper is idled, so 3 s of idling gives exactly
        // 00:03.
        assertEquals("00:03", text(player.currentTimeView));
        assertEquals(View.VISIBLE, player.playerControls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, player.playerControls.getVisibility());

        SeekBar.OnSeekBarChangeListener seek = shadowOf(player.progressBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(player.progressBar);
        // Progress 50 is half of the 5,400 s movie, 2,700 s (45:00); the second idled after the
        // stop makes it 45:01.
        player.progressBar.setProgress(50);
        seek.onStopTrackingTouch(player.progressBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("45:01", text(player.currentTimeView));
        assertEquals(50, player.progressBar.getProgress());

        touch(player.playButton);
        assertEquals(Media.State.Paused, player.mediaPlayer.getPlayerState());
        touch(player.playButton);
        assertTrue(player.mediaPlayer.isPlaying());

        // Next moves to the following movie of the playing category and shows the controls; the
        // genre changes only when that movie's details arrive, hence the waits.
        touch(player.nextButton);
        assertEquals("Iron Harbour", text(player.channelNameView));
        assertEquals(View.VISIBLE, player.playerControls.getVisibility());
        waitFor(() -> text(player.vodGenre).equals("Genre: Action, Thriller"));
        // The media keys must step the same way as the buttons.
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Fast Road", text(player.channelNameView));
        waitFor(() -> text(player.vodGenre).equals("Genre: Action"));
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Iron Harbour", text(player.channelNameView));
        waitFor(() -> text(player.vodGenre).equals("Genre: Action, Thriller"));
    }

    // next and previous follow the playing list, whatever the popup browsed since
    @Test
    public void nextAndPreviousFollowThePlayingList()
    {
        PlayerActivity.playingSubcat = null; // a new process: nothing has played
        openPlayer();
        player.onBackPressed();
        // With nothing played yet, next and DPAD_UP must leave currentChannel null instead of
        // picking a channel.
        touch(player.nextButton);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(null, player.currentChannel);

        // Live category 1, sub-category 0 holds two channels; item 0 is played, so next and
        // previous step between them.
        play(player.liveButton, 1, 0, 0, 2);
        player.onBackPressed();
        touch(player.nextButton);
        assertEquals("Football Two", text(player.channelNameView));
        touch(player.prevButton);
        assertEquals("Football One", text(player.channelNameView));

        // DPAD_CENTER reopens the popup; playing Tennis TV from sub-category 1 makes that the
        // playing list.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        click(player.subcatList, 1);
        waitFor(() -> player.channelItems.size() == 1);
        click(player.channelList, 0);
        assertEquals("Tennis TV", text(player.channelNameView));

        // Plays the first of category 0's three channels, then only browses category 1; next must
        // still give category 0's second channel and its EPG bar.
        play(player.liveButton, 0, -1, 0, 3);
        click(player.categoryList, 1);
        click(player.subcatList, 0);
        player.onBackPressed();
        touch(player.nextButton);
        assertEquals("Business Now", text(player.channelNameView));
        waitFor(() -> player.epgBar.getVisibility() == View.VISIBLE);
    }

    // fast-forward moves only a seekable item; a stream the service doesn't know ends in the error event
    @Test
    public void seekingAndStreamErrors()
    {
        openPlayer();
        play(player.liveButton, 0, -1, 0, 3);
        // getchn answers carry no X-Content-Duration, so the stub leaves a live stream unseekable
        // and ignores setTime.
        assertFalse(player.mediaPlayer.isSeekable());
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(0, player.progressBar.getProgress());

        play(player.movieButton, 0, -1, 0, 3);
        waitFor(() -> player.mediaLength > 0);
        // On the 5,400 s movie one fast-forward step is 1 % of the bar, 54 s, shown as 00:54.
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(1, player.progressBar.getProgress());
        assertEquals("00:54", text(player.currentTimeView));
        // The seek itself is applied on key-up at the progress bar; only then does the player's
        // time read 54,000 ms.
        player.onKey(player.progressBar, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals(54000, player.mediaPlayer.getTime());

        // The service answers an unknown id with 404, so the stub's request fails, opened() sets
        // Error and emits EncounteredError, and the loading bar must hide.
        Channel gone = new Channel();
        gone.id = 999;
        AppState.categories.get(2).channels.add(gone);
        player.liveButton.performClick();
        click(player.categoryList, 2);
        click(player.channelList, 0);
        waitFor(() -> player.mediaPlayer.getPlayerState() == Media.State.Error);
        assertEquals(View.GONE, player.loadingBar.getVisibility());
    }

    /**
     * Sends DOWN, four MOVEs each a quarter of the way and 10 ms apart, then UP after 50 ms;
     * whileDown runs before the UP so it sees the overlay mid-gesture, and equal fromY and toY
     * make a tap.
     */
    private void swipe(float x, float fromY, float toY, Runnable whileDown)
    {
        long start = SystemClock.uptimeMillis();
        player.onTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 4; i++)
        {
            player.onTouchEvent(MotionEvent.obtain(start, start + 10 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 4, 0));
        }
        whileDown.run();
        player.onTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, x, toY, 0));
    }

    // swipes change the volume (right) and the brightness (left); taps toggle the popup
    @Test
    public void gesturesChangeVolumeBrightnessAndPopup()
    {
        openPlayer();
        int width = player.getResources().getDisplayMetrics().widthPixels;
        int height = player.getResources().getDisplayMetrics().heightPixels;
        int fullWidth = player.findViewById(R.id.operation_full).getLayoutParams().width;
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int volume = player.currentVolume;
        // An upward swipe at the right edge (x = width - 5) must raise the volume and show the
        // volume overlay.
        swipe(width - 5, height * 3 / 4f, height / 4f, () ->
        {
            assertEquals(View.VISIBLE, player.overlayView.getVisibility());
            assertEquals(R.drawable.video_volumn_bg, shadowOf(player.overlayBackground.getDrawable()).getCreatedFromResId());
        });
        assertTrue(player.currentVolume > volume);
        assertEquals(player.currentVolume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Multiplying before dividing keeps integer maths exact: 300 px at volume 5 of 15 gives
        // 100, where 5 / 15 first would give 0.
        assertEquals(fullWidth * player.currentVolume / player.maxVolume, player.percentImage.getLayoutParams().width);
        assertEquals(View.INVISIBLE, player.overlayView.getVisibility());

        // A downward swipe at the left edge must lower the brightness; the bar width then
        // truncates, so 0.3 of 300 px gives 90.
        swipe(5, height / 4f, height * 3 / 4f, () -> assertEquals(R.drawable.video_brightness_bg,
                shadowOf(player.overlayBackground.getDrawable()).getCreatedFromResId()));
        assertTrue(player.brightness < 0.5f);
        assertEquals(player.brightness, player.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals((int) (fullWidth * player.brightness), player.percentImage.getLayoutParams().width);

        // Taps in the middle toggle the popup: the first hides it, the second shows it again.
        swipe(width / 2f, 100, 100, () -> { });
        assertEquals(View.GONE, player.popupLayout.getVisibility());
        swipe(width / 2f, 100, 100, () -> { });
        assertEquals(View.VISIBLE, player.popupLayout.getVisibility());
    }

    // the popup reopens on the playing mode, category, sub-category and channel
    @Test
    public void reopenedPopupSelectsThePlayingChannel()
    {
        openPlayer();
        play(player.liveButton, 1, 0, 1, 2);
        player.infoButton.performClick();
        player.onBackPressed();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, player.popupLayout.getVisibility());
        assertTrue(player.liveButton.isChecked());
        assertEquals(1, player.categoryList.getCheckedItemPosition());
        assertEquals(View.VISIBLE, player.subcatList.getVisibility());
        assertEquals(0, player.subcatList.getCheckedItemPosition());
        assertEquals(1, player.channelList.getCheckedItemPosition());
        assertEquals("Football Two", player.channelItems.get(1).name);

        // Browsing away after the restore must still load category 0's three channels.
        click(player.categoryList, 0);
        waitFor(() -> player.channelItems.size() == 3);
    }

    private void listKey(View list, int keyCode)
    {
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    // DPAD left/right page through a list, BACK steps back a list
    @Test
    public void listKeysPageAndStepBack()
    {
        openPlayer();
        player.liveButton.performClick();
        // Lets the live categories load before paging.
        idle();
        // The assertions pin the paging: right reaches index 2, left from 2 gives 0, and left from
        // 0 wraps back to 2.
        listKey(player.categoryList, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, player.categoryIndex);
        listKey(player.categoryList, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, player.categoryIndex);
        listKey(player.categoryList, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, player.categoryIndex);

        click(player.categoryList, 1);
        click(player.subcatList, 0);
        waitFor(() -> player.channelItems.size() == 2);
        // A checked item and a set channelIndex give BACK a selection to clear.
        player.channelList.setItemChecked(1, true);
        player.channelIndex = 1;
        listKey(player.channelList, KeyEvent.KEYCODE_BACK);
        assertEquals(-1, player.channelIndex);
        // BACK in the sub-category list must hide the channels, reset the static subcatIndex and
        // give the category list back a third of the screen width.
        listKey(player.subcatList, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, player.channelList.getVisibility());
        assertEquals(-1, PlayerActivity.subcatIndex);
        assertEquals(AppState.screenWidth / 3, player.categoryList.getLayoutParams().width);
        listKey(player.categoryList, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, player.subcatList.getVisibility());
        assertEquals(-1, player.categoryIndex);
    }

    // stopping writes the playing position to the preferences
    @Test
    public void stopSavesThePlayingPosition()
    {
        openPlayer();
        // Live category 1, sub-category 1 holds one channel, which is the position expected in the
        // preferences.
        play(player.liveButton, 1, 1, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.pause().stop();
        SharedPreferences prefs = player.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The -9 defaults make a missing key fail; mode 0 is the live mode, as played here.
        assertEquals(0, prefs.getInt("player_mode", -9));
        assertEquals(1, prefs.getInt("player_cat", -9));
        assertEquals(1, prefs.getInt("player_subcat", -9));
        assertEquals(0, prefs.getInt("player_chn", -9));
        // Two idled seconds, with 600 ms of slack around the stub's 500 ms time ticks.
        assertEquals(2000, prefs.getLong("player_time", -9), 600);
    }
}
