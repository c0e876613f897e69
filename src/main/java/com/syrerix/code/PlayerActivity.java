/*
 * Runs a full-screen libVLC player with an overlay picker of three list columns (category,
 * subcategory, channel) over the live, movie and series catalogs held in AppState, plus an info
 * column. Clicks and keys in the columns set listMode and the browsing indices, and
 * resolveSelection turns them into AppState.selectedCategory, AppState.selectedSubcat and
 * selectedChannel. When a group has no channels yet, StreamListTask loads them.
 * startPlayback(true) copies the browsed selection into the playing* fields, which then drive
 * prev/next zapping, and hands a stream URL to the MediaPlayer built in onStart. EpgTask,
 * MovieInfoTask and MovieDetailTask fetch JSON in the background, write it onto Channel objects
 * and refresh views on the UI thread. onStop saves the playing indices to preferences and releases
 * the player, so the player exists only between onStart and onStop.
 */
package com.syrerix.code;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

import unnamed.AppDialog;
import unnamed.AppState;
import unnamed.Category;
import unnamed.CategoryAdapter;
import unnamed.Channel;
import unnamed.ChannelAdapter;
import unnamed.HttpUtil;
import unnamed.ImageLoader;
import unnamed.MediaEventListener;
import unnamed.VideoViewCallback;

public class PlayerActivity extends Activity implements View.OnKeyListener
{

    /**
     * Receives every touch that no view consumed, passed on from onTouchEvent; GestureListener
     * turns taps into picker and control bar toggles and vertical drags into volume and brightness
     * changes.
     */
    public GestureDetector gestureDetector;

    /**
     * Volume/brightness overlay: overlayBackground selects the icon for the gesture in progress,
     * and percentImage's width is set to a fraction of the operation_full view's layout width.
     */
    public View overlayView;
    public ImageView overlayBackground;
    public ImageView percentImage;
    /**
     * maxVolume and currentVolume are read from STREAM_MUSIC in onCreate; onScroll then changes
     * currentVolume and keeps it within 0..maxVolume. brightness is a window brightness fraction
     * that onCreate sets to 0.5 and onScroll keeps within 0.01..1.
     */
    public int maxVolume;
    public int currentVolume = -1;
    public float brightness = -1.0F;

    public LinearLayout popupLayout;
    public LinearLayout epgBar;
    public LinearLayout vodBar;
    public LinearLayout channelPopup;
    public LinearLayout playerControls;
    public RadioGroup mainRadioGroup;

    public ListView categoryList;
    public ListView subcatList;
    public ListView channelList;

    public ImageView channelIcon;
    public TextView channelNameView;
    public TextView packageNameView;

    public TextView clockView;
    public ProgressBar epgProgress;
    public TextView epgCurrentStart;
    public TextView epgNextStart;
    public TextView epgCurrentTitle;
    public TextView epgNextTitle;
    public TextView vodYear;
    public TextView vodGenre;
    public TextView vodActors;
    public TextView durationView;
    public TextView currentTimeView;
    public RadioButton liveButton;
    public RadioButton movieButton;
    public RadioButton serieButton;
    public RadioButton infoButton;

    public SurfaceView videoSurface;
    public SurfaceHolder surfaceHolder;

    public LibVLC libVlc;
    public MediaPlayer mediaPlayer = null;

    public SeekBar progressBar;
    public ImageView playButton;
    public ImageView prevButton;
    public ImageView nextButton;

    public SimpleDateFormat timeFormat;
    public AudioManager audioManager;
    public ProgressBar loadingBar;

    /**
     * Backing lists of the three column adapters. Handlers refill them with clear and addAll
     * followed by notifyDataSetChanged, so each adapter keeps the same list object for its whole
     * life.
     */
    public List<Category> categoryItems = new ArrayList<>();
    public CategoryAdapter categoryAdapter;
    public List<Category> subcatItems = new ArrayList<>();
    public CategoryAdapter subcatAdapter;
    public List<Channel> channelItems = new ArrayList<>();
    public ChannelAdapter channelAdapter;

    /**
     * Browsing state of the picker. Each index is -1 until a row is picked at that level, and
     * resolveSelection reads them to fill the selected objects. subcatIndex is static, so its
     * value is shared by every instance of this activity.
     */
    public int listMode;
    public int categoryIndex;
    public static int subcatIndex;
    public int channelIndex;
    public Channel selectedChannel;

    /**
     * Snapshot of the browsing state taken when playback starts from a selection. Zapping changes
     * only playingChannelIndex, and startPlayback(false) reloads the channel from playingSubcat or
     * currentCategory. openChannelPopup uses these fields to put the picker back on the playing
     * item, and onStop saves the four indices. playingSubcat and savedSubcatIndex are static.
     */
    public int playingListMode;
    public int savedCategoryIndex;
    public int playingChannelIndex;
    public Category currentCategory;
    public static Category playingSubcat;
    public static int savedSubcatIndex;
    public Channel currentChannel;

    /**
     * Player time in milliseconds captured in onStop and stored as player_time; it is 0 whenever
     * the player was not playing at that moment.
     */
    public long savedPlaybackTime = 0;

    // listMode: 0 live, 1 movies, 2 series, 3 info
    public final void resolveSelection()
    {
        // All three results are cleared first, so an early return leaves null at every level below
        // the missing index. Example: listMode 1 and categoryIndex 2 with three movie categories
        // picks AppState.movies.get(2); if that category has subcategories and subcatIndex is -1,
        // selectedSubcat and selectedChannel stay null.
        AppState.selectedCategory = null;
        AppState.selectedSubcat = null;
        selectedChannel = null;
        if (categoryIndex == -1)
        {
            return;
        }
        // An out-of-range categoryIndex, or listMode 3, leaves selectedCategory null and nothing
        // further is resolved. subcatIndex and channelIndex are not range-checked here, so they
        // have to come from the list currently shown for that level.
        if (listMode == 0)
        {
            if (AppState.categories.size() > categoryIndex)
            {
                AppState.selectedCategory = AppState.categories.get(categoryIndex);
            }
        } else if (listMode == 1)
        {
            if (AppState.movies.size() > categoryIndex)
            {
                AppState.selectedCategory = AppState.movies.get(categoryIndex);
            }
        } else if (listMode == 2)
        {
            if (AppState.series.size() > categoryIndex)
            {
                AppState.selectedCategory = AppState.series.get(categoryIndex);
            }
        }
        if (AppState.selectedCategory != null)
        {
            // A category holds either subcategories or direct channels: when subcategories exist
            // the channel comes from the chosen subcategory, and the category's own channel list
            // is not consulted.
            if (!AppState.selectedCategory.subcategories.isEmpty())
            {
                if (subcatIndex == -1)
                {
                    return;
                }
                AppState.selectedSubcat = AppState.selectedCategory.subcategories.get(subcatIndex);
                if (!AppState.selectedSubcat.channels.isEmpty())
                {
                    if (channelIndex == -1)
                    {
                        return;
                    }
                    selectedChannel = AppState.selectedSubcat.channels.get(channelIndex);
                }
            } else if (!AppState.selectedCategory.channels.isEmpty())
            {
                if (channelIndex == -1)
                {
                    return;
                }
                selectedChannel = AppState.selectedCategory.channels.get(channelIndex);
            }
        }
    }

    /**
     * Loads the channel list of the chosen group on a background thread, appends the parsed
     * entries to that Category's channels, then shows them in the channel column and starts an EPG
     * or movie info fetch.
     */
    public class StreamListTask extends AsyncTask
    {

        /**
         * Set in doInBackground and read in onPostExecute; it stays null when nothing was
         * selected, in which case onPostExecute does nothing.
         */
        public Category category = null;

        @Override
        public Object doInBackground(Object[] obj)
        {
            // resolveSelection runs on the worker thread here and writes AppState.selectedCategory
            // and AppState.selectedSubcat from the indices as they are when the task starts.
            resolveSelection();

            // The subcategory wins over its parent, so a click in the subcategory column loads
            // that subcategory's list rather than the whole category.
            if (AppState.selectedSubcat != null)
            {
                category = AppState.selectedSubcat;
            } else if (AppState.selectedCategory != null)
            {
                category = AppState.selectedCategory;
            } else
            {
                return false; //category not found
            }

            String resultApi = "";
            // The three modes differ only in the path segment; pid carries the group's id. Any
            // other mode, such as the info mode 3, returns false without a request.
            if (listMode == 0)
            {
                resultApi = "http://iptv.service.example:8888/android/live";
                resultApi += "?action=streams";
                resultApi += "&hash=" + AppState.hash;
                resultApi += "&pid=" + category.id;
            } else if (listMode == 1)
            {
                resultApi = "http://iptv.service.example:8888/android/movie";
                resultApi += "?action=streams";
                resultApi += "&hash=" + AppState.hash;
                resultApi += "&pid=" + category.id;
            } else if (listMode == 2)
            {
                resultApi = "http://iptv.service.example:8888/android/serie";
                resultApi += "?action=streams";
                resultApi += "&hash=" + AppState.hash;
                resultApi += "&pid=" + category.id;
            } else
            {
                return false; //internal error
            }
            // The reply must be a JSON array of groups; anything else throws in the JSONArray
            // constructor and the task reports false.
            String json = HttpUtil.fetch(resultApi);

            Boolean parsed = true;
            try
            {
                JSONArray items = new JSONArray(json);
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject item = items.getJSONObject(i);
                    // Entries without an id are skipped, and only the entry whose id equals
                    // category.id contributes. Each element of its list becomes a Channel with id,
                    // the name from nm and the category's kind. Example: pid 7 and a reply
                    // [{"id":7,"list":[{"id":1,"nm":"A"}]}] appends one channel named A. Channels
                    // are appended, and the callers start this task only when the list is empty.
                    if (!item.has("id"))
                        continue;
                    if (category.id == item.getInt("id"))
                    {
                        if (item.has("list"))
                        {
                            JSONArray subList = item.getJSONArray("list");
                            for (int j = 0; j < subList.length(); j++)
                            {
                                JSONObject subItem = subList.getJSONObject(j);
                                Channel channel = new Channel();
                                channel.id = subItem.getInt("id");
                                channel.name = subItem.getString("nm");
                                channel.kind = category.kind;
                                category.channels.add(channel);
                            }
                        }
                    }
                }
            } catch (Exception ex)
            {
                // A parse error partway through leaves the channels already appended in the
                // category, but onPostExecute then shows nothing.
                parsed = false;
            }
            return parsed;
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public void onPostExecute(Object obj)
        {
            Boolean rc = (Boolean) obj;
            // Runs on the UI thread, so the column and its adapter can be touched here.
            if ((category != null) && (rc))
            {
                // The column is refilled from the category. channelIndex -1 with setItemChecked
                // leaves no row checked, while setSelection(0) puts the list at its first row so
                // the D-pad starts from the top.
                channelItems.clear();
                channelItems.addAll(category.channels);
                channelAdapter.notifyDataSetChanged();

                // show channels
                channelIndex = -1;
                channelList.setSelection(0);
                channelList.setItemChecked(channelIndex, true);
                channelList.requestFocus();

                //update epg
                if (category.kind == 0)
                {
                    new EpgTask(category, null).execute();
                } else
                {
                    new MovieInfoTask(category).execute();
                }
            }
        }
    }

    /**
     * Stops the current stream, picks the channel to play and starts it. With fromSelection true
     * the browsed selection is copied into the playing* fields; with false the channel is reloaded
     * from playingChannelIndex inside playingSubcat or currentCategory, which is how prev/next
     * zapping and the play keys work. A missing level or an index out of range returns with the
     * player already stopped.
     */
    public final void startPlayback(Boolean fromSelection)
    {
        // stopPlayback runs first, so every early return below leaves playback stopped rather than
        // still playing the old channel.
        stopPlayback();
        if (fromSelection)
        {
            resolveSelection();
            if (selectedChannel == null)
            {
                return;
            }
            // These copies are what the zapping keys, openChannelPopup and onStop rely on; later
            // browsing in the picker does not change them until another channel is started.
            playingListMode = listMode;
            currentCategory = AppState.selectedCategory;
            savedCategoryIndex = categoryIndex;
            playingSubcat = AppState.selectedSubcat;
            savedSubcatIndex = subcatIndex;
            currentChannel = selectedChannel;
            playingChannelIndex = channelIndex;

        } else
        {
            // With playingChannelIndex -1 nothing has been played, no channel is chosen and
            // currentChannel keeps its previous value, which may be null.
            if (playingChannelIndex > -1)
            {
                if (currentCategory == null)
                {
                    return;
                }
                if (!currentCategory.subcategories.isEmpty())
                {
                    if (playingSubcat == null)
                    {
                        return;
                    }
                    if (playingSubcat.channels.isEmpty())
                    {
                        return;
                    }
                    // Example: a subcategory with 5 channels accepts indexes 0 to 4; an index of 5
                    // returns here without touching currentChannel.
                    if (playingSubcat.channels.size() <= playingChannelIndex)
                    {
                        return;
                    }
                    currentChannel = playingSubcat.channels.get(playingChannelIndex);
                } else
                {
                    if (currentCategory.channels.isEmpty())
                    {
                        return;
                    }
                    if (currentCategory.channels.size() <= playingChannelIndex)
                    {
                        return;
                    }
                    currentChannel = currentCategory.channels.get(playingChannelIndex);
                }
            }
        }
        if (currentChannel == null)
        {
            return;
        }
        packageNameView.setText(currentCategory.name);
        channelNameView.setText(currentChannel.name);
        progressBar.setProgress(0);
        currentTimeView.setText("00:00");
        durationView.setText("00:00");
        vodBar.setVisibility(View.GONE);
        epgBar.setVisibility(View.GONE);

        // groupLogo is the image shown as the thumbnail of the channel icon request: the playing
        // subcategory's logo when there is one, else the category's.
        String groupLogo = "";
        if (playingSubcat != null)
        {
            groupLogo = "http://iptv.service.example:8888/logo/cat/" + playingSubcat.id;
        } else if (AppState.selectedCategory != null)
        {
            groupLogo = "http://iptv.service.example:8888/logo/cat/" + currentCategory.id;
        }
        String iconUrl = "";
        String streamUrl = "";
        // Live channels (kind 0) use the chn logo path and the getchn stream path; every other
        // kind uses the vod logo and getvod. The stream URL carries the active code, MAC address
        // and hash from AppState.
        if (currentCategory.kind == 0)
        {
            iconUrl = "http://iptv.service.example:8888/logo/chn/" + currentChannel.id;
            streamUrl = "http://iptv.service.example:8888" + "/android/getchn?id=" + currentChannel.id + "&code=" + AppState.activeCode + "&mac=" + AppState.macAddress + "&hash=" + AppState.hash;
        } else
        {
            iconUrl = "http://iptv.service.example:8888/logo/vod/" + currentChannel.id;
            streamUrl = "http://iptv.service.example:8888" + "/android/getvod?id=" + currentChannel.id + "&code=" + AppState.activeCode + "&mac=" + AppState.macAddress + "&hash=" + AppState.hash;
        }

        Media media = null;

        // Failures creating or playing the media are printed and dropped, so the name, logo and
        // info bar below are still updated.
        try
        {
            Uri uri = Uri.parse(streamUrl);
            media = new Media(libVlc, uri);
            mediaPlayer.setMedia(media);
            mediaPlayer.play();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        ImageLoader.with(this).load(iconUrl)
                .thumbnail(
                        ImageLoader.with(this).load(groupLogo)
                ).into(channelIcon);

        // The info bar is made INVISIBLE with its texts blanked; it turns VISIBLE only when
        // EpgTask or MovieDetailTask returns data for this same channel.
        if (currentCategory.kind == 0)
        {
            vodBar.setVisibility(View.GONE);
            epgBar.setVisibility(View.INVISIBLE);
            epgCurrentTitle.setText("");
            epgNextTitle.setText("");
            epgCurrentStart.setText("");
            epgNextStart.setText("");

            new EpgTask(null, currentChannel).execute();
        } else
        {
            epgBar.setVisibility(View.GONE);
            vodBar.setVisibility(View.INVISIBLE);
            vodYear.setText("");
            vodGenre.setText("");
            vodActors.setText("");

            new MovieDetailTask().execute();
        }
    }

    /**
     * Fetches year, genre and cast for every movie of a category in one request and writes them
     * onto the matching Channel objects, then redraws the channel column.
     */
    public class MovieInfoTask extends AsyncTask
    {
        public Category category;

        public MovieInfoTask(Category category)
        {
            this.category = category;
        }

        @Override
        public Object doInBackground(Object[] objects)
        {
            // The reply must be a JSON array of objects, each carrying at least id, date, genre
            // and cast; a missing key throws and the task returns false.
            String json = HttpUtil.fetch("http://iptv.service.example:8888/android/movie?action=infoMovie&hash=" + AppState.hash + "&pid=" + this.category.id);

            Boolean parsed = true;
            try
            {
                JSONArray items = new JSONArray(json);
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject item = items.getJSONObject(i);
                    int id = item.getInt("id");
                    // Every reply item is compared with every channel by id, so the work grows
                    // with items times channels; a channel missing from the reply keeps its old
                    // values.
                    for (int j = 0; j < this.category.channels.size(); j++)
                    {
                        Channel channel = this.category.channels.get(j);
                        if (channel.id == id)
                        {
                            channel.date = item.getString("date");
                            // year is the text before the first dash, or the whole date when there
                            // is no dash or the dash is the first character. Example: "2019-05-01"
                            // gives "2019", while "2019" stays "2019".
                            int index = channel.date.indexOf("-");
                            if (index > 0)
                            {
                                channel.year = channel.date.substring(0, index);
                            } else
                            {
                                channel.year = channel.date;
                            }
                            channel.genre = item.getString("genre");
                            // currentTitle is set to the genre; EpgTask fills the same field with
                            // the current programme title for live channels.
                            channel.currentTitle = channel.genre;
                            channel.cast = item.getString("cast");
                            item.getString("director");
                            item.getString("plot");
                            item.getInt("age");
                        }
                    }
                }
            } catch (Exception ex)
            {
                parsed = false;
            }
            return parsed;
        }

        @Override
        public void onPostExecute(Object obj)
        {
            // Only a successful parse redraws the list; the values written before a failure stay
            // on the channels.
            Boolean rc = (Boolean) obj;
            if (rc)
            {
                channelAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches details for the playing movie only and fills the VOD bar if that movie is still
     * playing when the reply arrives.
     */
    public class MovieDetailTask extends AsyncTask
    {
        public Channel channel;

        @Override
        public Object doInBackground(Object[] objects)
        {
            // currentChannel is read on the worker thread; the channel captured here is compared
            // with currentChannel again in onPostExecute to drop stale replies.
            if (currentChannel == null)
            {
                return false;
            }
            channel = currentChannel;
            String json = HttpUtil.fetch("http://iptv.service.example:8888/android/movie?action=infoMovie&hash=" + AppState.hash + "&id=" + channel.id);

            try
            {
                JSONArray items = new JSONArray(json);
                // only a single matching entry is accepted
                if (items.length() == 1)
                {
                    JSONObject item = items.getJSONObject(0);
                    // The single entry must also carry this channel's id. Unlike MovieInfoTask,
                    // year keeps its previous value when the date has no dash after its first
                    // character.
                    if (channel.id == item.getInt("id"))
                    {
                        channel.date = item.getString("date");
                        int index = channel.date.indexOf("-");
                        if (index > 0)
                        {
                            channel.year = channel.date.substring(0, index);
                        }
                        channel.genre = item.getString("genre");
                        channel.currentTitle = channel.genre;
                        channel.cast = item.getString("cast");
                        item.getString("director");
                        item.getString("plot");
                        item.getInt("age");
                        return true;
                    }
                }
            } catch (Exception ex)
            {
            }
            return false;
        }

        @Override
        public void onPostExecute(Object obj)
        {
            Boolean rc = (Boolean) obj;
            // The bar is shown only if this is still the playing channel, parsing succeeded and
            // the date is not empty; a reply for a channel that was zapped away from is dropped.
            if ((channel == currentChannel) && (rc) && (channel.date.length() > 0))
            {
                // The clock view is refreshed here as well, formatted with the HH:mm pattern from
                // onCreate.
                clockView.setText(timeFormat.format(new Date(System.currentTimeMillis())));
                vodYear.setText("Year: " + channel.year);
                vodGenre.setText("Genre: " + channel.genre);
                vodActors.setText("Actors: " + channel.cast);
                vodBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches the short EPG either for every channel of a live category (category given) or for
     * the playing channel (channel given), storing the current and next programme on each Channel
     * object.
     */
    public class EpgTask extends AsyncTask
    {

        public Category category;
        public Channel channel;

        /**
         * One of the two arguments is expected to be non-null; when both are, the category path is
         * taken.
         */
        public EpgTask(Category group, Channel chn)
        {
            category = group;
            channel = chn;
        }

        @Override
        public Object doInBackground(Object[] obj)
        {
            long now = System.currentTimeMillis();
            String resultApi = "";
            if (category != null)
            {
                // a category's epg is fetched at most every 5 minutes
                if ((category.lastEpgFetch + 300000L > now))
                    return false;
                // The timestamp is stored before the request, so a failed fetch also blocks
                // another try for that category for the next 300000 ms.
                category.lastEpgFetch = now;
                resultApi = "http://iptv.service.example:8888/android/live";
                resultApi += "?action=shortepg";
                resultApi += "&hash=" + AppState.hash;
                resultApi += "&pid=" + category.id;
            } else if (channel != null)
            {
                // The single-channel request uses id in place of pid and is not throttled, so
                // every startPlayback of a live channel triggers it.
                resultApi = "http://iptv.service.example:8888/android/live";
                resultApi += "?action=shortepg";
                resultApi += "&hash=" + AppState.hash;
                resultApi += "&id=" + channel.id;
            } else
            {
                return false; //internal error
            }
            String json = HttpUtil.fetch(resultApi);

            Boolean parsed = true;
            try
            {
                // The reply is an array of groups keyed by channel id, each with an epg array
                // whose entry 0 is the current programme and entry 1 the next. The title is read
                // from t and the start and end from s and e, as seconds.
                JSONArray groups = new JSONArray(json);
                for (int i = 0; i < groups.length(); i++)
                {
                    JSONObject group = groups.getJSONObject(i);
                    int id = group.getInt("id");
                    if (category != null)
                    {
                        for (int j = 0; j < category.channels.size(); j++) {
                            // This local channel hides the task's channel field inside the loop;
                            // the field itself is null on this path.
                            Channel channel = category.channels.get(j);
                            if (channel.id != id) {
                                continue;
                            }
                            // A group without an epg key throws and ends parsing, leaving the
                            // channels updated so far in place and the task returning false.
                            JSONArray items = group.getJSONArray("epg");
                            if (items.length() > 0) {
                                JSONObject item = items.getJSONObject(0);
                                channel.currentTitle = item.getString("t");
                                channel.currentStart = item.getLong("s");
                                channel.currentEnd = item.getLong("e");
                                item.getString("d");
                            }
                            if (items.length() > 1) {
                                JSONObject item = items.getJSONObject(1);
                                channel.nextTitle = item.getString("t");
                                channel.nextStart = item.getLong("s");
                                item.getLong("e");
                                item.getString("d");
                            }
                        }
                    } else if (channel != null)
                    {
                        // Groups for other ids are skipped, so only the requested channel is
                        // written.
                        if (channel.id != id)
                            continue;
                        JSONArray items = group.getJSONArray("epg");
                        if (items.length() > 0) {
                            JSONObject item = items.getJSONObject(0);
                            channel.currentTitle = item.getString("t");
                            channel.currentStart = item.getLong("s");
                            channel.currentEnd = item.getLong("e");
                            item.getString("d");
                        }
                        if (items.length() > 1) {
                            JSONObject item = items.getJSONObject(1);
                            channel.nextTitle = item.getString("t");
                            channel.nextStart = item.getLong("s");
                            item.getLong("e");
                            item.getString("d");
                        }
                    }
                }
            } catch (Exception ex)
            {
                parsed = false;
            }
            return parsed;
        }

        @Override
        public void onPostExecute(Object obj)
        {
            Boolean rc = (Boolean) obj;
            if (rc)
            {
                // The category path only redraws the channel rows; the on-screen EPG bar is
                // updated only on the single-channel path.
                if (category != null)
                {
                    channelAdapter.notifyDataSetChanged();
                } else
                {
                    // Only the playing channel's bar is updated; a reply for a channel the user
                    // has since left is dropped.
                    if (channel == currentChannel)
                    {
                        Date curDate = new Date(System.currentTimeMillis());
                        clockView.setText(timeFormat.format(curDate));
                        // currentStart 0 means no EPG was found, and the bar then stays INVISIBLE
                        // as startPlayback left it.
                        if (channel.currentStart > 0) {
                            epgCurrentTitle.setText(channel.currentTitle);
                            // EPG times are in seconds, hence the multiplication by 1000 for Date.
                            epgCurrentStart.setText(timeFormat.format(new Date(channel.currentStart * 1000)));
                            if (channel.nextStart > 0) {
                                epgNextTitle.setText(channel.nextTitle);
                                epgNextStart.setText(timeFormat.format(new Date(channel.nextStart * 1000)));
                            }
                            // Progress is the elapsed share of the current programme in percent, 0
                            // before the start and 100 after the end. Example: start 1000, end
                            // 4600 and now 2800 give 1800 * 100 / 3600 = 50.
                            long curTime = System.currentTimeMillis() / 1000;
                            if ((channel.currentStart > 0) && (channel.currentEnd > 0)) {
                                if (curTime <= channel.currentStart) {
                                    epgProgress.setProgress(0);
                                } else if (curTime >= channel.currentEnd) {
                                    epgProgress.setProgress(100);
                                } else {
                                    long length = channel.currentEnd - channel.currentStart;
                                    if (length > 0) {
                                        long diff = curTime - channel.currentStart;
                                        epgProgress.setProgress((int) (diff * 100 / length));
                                    }
                                }
                            }
                            epgBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps single taps to picker and control bar toggles, and vertical drags that start on the
     * left or right quarter of the screen to brightness and volume changes.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // The left two thirds toggle the picker: open it, or close it and show the controls
            // when a channel is playing. The right third cycles: close the picker, else hide the
            // controls, else show them.
            int width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
            float x = e.getX();
            if (x < (width * 2) / 3)
            {
                if (popupLayout.getVisibility() == View.VISIBLE)
                {
                    popupLayout.setVisibility(View.GONE);
                    // With no channel chosen the controls are not shown, since there is nothing
                    // for them to act on.
                    if (currentChannel == null)
                        return false;
                    playerControls.setVisibility(View.VISIBLE);
                    lastControlTime = getPlaybackTime();
                } else
                {
                    openChannelPopup();
                }
            } else
            {
                if (popupLayout.getVisibility() == View.VISIBLE)
                {
                    popupLayout.setVisibility(View.GONE);
                    if (currentChannel == null)
                        return false;
                    playerControls.setVisibility(View.VISIBLE);
                    lastControlTime = getPlaybackTime();
                } else if (playerControls.getVisibility() == View.VISIBLE)
                {
                    playerControls.setVisibility(View.GONE);
                } else
                {
                    if (currentChannel == null)
                        return false;
                    playerControls.setVisibility(View.VISIBLE);
                    lastControlTime = getPlaybackTime();
                }
            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY)
        {
            // Only the starting x of the drag picks the zone: the right quarter sets volume, the
            // left quarter brightness, and the middle half falls through to the default handler.
            float startX = e1.getX();
            DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
            int windowWidth = dm.widthPixels;
            int windowHeight = dm.heightPixels;

            if (startX > windowWidth * 3.0 / 4)// right
            {
                // stepHeight makes half the screen height span the full volume range. step2 counts
                // steps for the whole drag so far and step1 for the drag before this event,
                // estimated by removing distanceY - distanceX; their difference is applied.
                // Example: height 1080 and maxVolume 15 give stepHeight 36; deltaY going from 30
                // to 40 moves the step from 0 to 1, so currentVolume rises by 1.
                int stepHeight = windowHeight / 2 / maxVolume;
                float deltaY = e2.getY() - e1.getY();
                int step1 = (int) ((deltaY - (distanceY - distanceX)) / stepHeight);
                int step2 = (int) (deltaY / stepHeight);
                if (step1 != step2)
                {
                    int delta = step2 - step1;
                    if (delta != 0)
                    {
                        currentVolume += delta;
                        if (currentVolume > maxVolume)
                        {
                            currentVolume = maxVolume;
                        } else if (currentVolume < 0)
                        {
                            currentVolume = 0;
                        }
                        overlayBackground.setImageResource(R.drawable.video_volumn_bg);
                        overlayView.setVisibility(View.VISIBLE);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                        ViewGroup.LayoutParams layoutParams = percentImage.getLayoutParams();
                        // The bar width is the same fraction of operation_full's layout width as
                        // currentVolume is of maxVolume; the layout width is used as is, so it has
                        // to be a fixed size for this to scale.
                        layoutParams.width = findViewById(R.id.operation_full).getLayoutParams().width * currentVolume / maxVolume;
                        percentImage.setLayoutParams(layoutParams);
                    }
                }
                return true;
            } else if (startX < windowWidth / 4.0)// left
            {
                float deltaY = e2.getY() - e1.getY();
                // Here 200 steps span the screen height and each step changes brightness by 0.01.
                // Example: height 1000 and deltaY going from 4 to 6 moves the step from 0 (0.8) to
                // 1 (1.2), adding 0.01.
                int step1 = (int) ((deltaY - (distanceY - distanceX)) * 200 / windowHeight);
                int step2 = (int) (deltaY * 200 / windowHeight);
                if (step1 != step2)
                {
                    int delta = step2 - step1;
                    if (delta != 0)
                    {
                        brightness += delta * 0.01f;
                        // The lower clamp keeps the value positive; a negative screenBrightness
                        // would hand control back to the system brightness setting.
                        if (brightness > 1)
                        {
                            brightness = 1;
                        } else if (brightness < 0.01f)
                        {
                            brightness = 0.01f;
                        }
                        overlayBackground.setImageResource(R.drawable.video_brightness_bg);
                        overlayView.setVisibility(View.VISIBLE);

                        WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                        lp1.screenBrightness = brightness;
                        getWindow().setAttributes(lp1);

                        ViewGroup.LayoutParams lp2 = percentImage.getLayoutParams();
                        lp2.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * brightness);
                        percentImage.setLayoutParams(lp2);
                    }
                }
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Asks for confirmation through AppDialog; Ok finishes the activity and ends the process with
     * System.exit, Cancel only dismisses the dialog.
     */
    public void onExit()
    {
        AppDialog exitDialog = new AppDialog.DialogBuilder(this).create();
        AlertController controller = exitDialog.alert;
        controller.message = "Are you sure you want to exit?";
        // The message is set on the controller field and, when its view already exists, on the
        // view directly, so it shows whether or not the dialog layout has been built.
        TextView textView = controller.messageView;
        if (textView != null)
        {
            textView.setText("Are you sure you want to exit?");
        }
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish();
                System.exit(0);
            }
        };
        exitDialog.alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", okListener, null, null);
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        };
        exitDialog.alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", cancelListener, null, null);
        exitDialog.show();
    }

    /**
     * Shows the picker and, once something has been played, moves the columns back to the playing
     * category, subcategory and channel, rebuilding only the levels whose index differs from the
     * saved one.
     */
    public final void openChannelPopup()
    {
        playerControls.setVisibility(View.GONE);
        popupLayout.setVisibility(View.VISIBLE);
        channelPopup.setVisibility(View.VISIBLE);

        // All three saved indices must be set; otherwise the picker just opens with whatever it
        // showed last.
        if ((playingListMode != -1) && (savedCategoryIndex != -1) && (playingChannelIndex != -1))
        {
            // restore selection
            categoryList.setOnItemClickListener(categoryClickListener);
            if (listMode != playingListMode) {
                listMode = -1;
            }
            if (playingListMode == 0)
            {
                // Switching mode sets categoryIndex to -1 so the category check below always
                // restores the saved row. For live the category list is reloaded in this block;
                // for movies and series it is reloaded inside the category check.
                if (listMode != playingListMode)
                {
                    listMode = playingListMode;
                    categoryIndex = -1;
                    mainRadioGroup.requestFocus();
                    liveButton.setChecked(true);
                    categoryItems.clear();
                    categoryItems.addAll(AppState.categories);
                    categoryAdapter.notifyDataSetChanged();
                }
                if (categoryIndex != savedCategoryIndex)
                {
                    categoryIndex = savedCategoryIndex;
                    subcatIndex = -1;
                    channelIndex = -1;
                    categoryList.setVisibility(View.VISIBLE);
                    categoryList.setSelection(categoryIndex);
                    categoryList.setItemChecked(categoryIndex, true);
                    categoryList.smoothScrollToPositionFromTop(categoryIndex, 0, 100);
                }
                // get(categoryIndex) expects the saved index to still fall within the live
                // category list.
                AppState.selectedCategory = AppState.categories.get(categoryIndex);
            } else if (playingListMode == 1)
            {
                if (listMode != playingListMode)
                {
                    listMode = playingListMode;
                    categoryIndex = -1;
                    mainRadioGroup.requestFocus();
                    movieButton.setChecked(true);
                }
                if (categoryIndex != savedCategoryIndex)
                {
                    categoryIndex = savedCategoryIndex;
                    subcatIndex = -1;
                    channelIndex = -1;
                    categoryItems.clear();
                    categoryItems.addAll(AppState.movies);
                    categoryAdapter.notifyDataSetChanged();
                    categoryList.setVisibility(View.VISIBLE);
                    categoryList.setSelection(categoryIndex);
                    categoryList.setItemChecked(categoryIndex, true);
                    categoryList.smoothScrollToPositionFromTop(categoryIndex, 0, 100);
                }
                AppState.selectedCategory = AppState.movies.get(categoryIndex);
            } else if (playingListMode == 2)
            {
                if (listMode != playingListMode)
                {
                    listMode = playingListMode;
                    categoryIndex = -1;
                    mainRadioGroup.requestFocus();
                    serieButton.setChecked(true);
                }
                if (categoryIndex != savedCategoryIndex)
                {
                    categoryIndex = savedCategoryIndex;
                    subcatIndex = -1;
                    channelIndex = -1;
                    categoryItems.clear();
                    categoryItems.addAll(AppState.series);
                    categoryAdapter.notifyDataSetChanged();
                    categoryList.setVisibility(View.VISIBLE);
                    categoryList.setSelection(categoryIndex);
                    categoryList.setItemChecked(categoryIndex, true);
                    categoryList.smoothScrollToPositionFromTop(categoryIndex, 0, 100);
                }
                AppState.selectedCategory = AppState.series.get(categoryIndex);
            }
            // A subcategory is restored only when savedSubcatIndex differs from the current one
            // and is not -1; the category column is then narrowed to pop_item_image_size plus 19
            // dp, the same width subcatClickListener sets.
            if (!AppState.selectedCategory.subcategories.isEmpty())
            {
                if (subcatIndex != savedSubcatIndex)
                {
                    subcatIndex = savedSubcatIndex;
                    if (subcatIndex != -1)
                    {
                        channelIndex = -1;
                        subcatItems.clear();
                        subcatItems.addAll(AppState.selectedCategory.subcategories);
                        subcatAdapter.notifyDataSetChanged();
                        subcatList.setVisibility(View.VISIBLE);
                        subcatList.setSelection(subcatIndex);
                        subcatList.setItemChecked(subcatIndex, true);
                        subcatList.smoothScrollToPositionFromTop(subcatIndex, 0, 100);
                        AppState.selectedSubcat = AppState.selectedCategory.subcategories.get(subcatIndex);

                        ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
                        float categoryArrowWidth = getResources().getDimension(R.dimen.pop_item_image_size);
                        layoutParams.width =
                                Math.round(categoryArrowWidth + 19 * getResources().getDisplayMetrics().density);
                        categoryList.setLayoutParams(layoutParams);
                    }
                }

            } else
            {
                // Groups without subcategories hide that column and give the category column a
                // third of the screen width.
                subcatList.setVisibility(View.GONE);
                AppState.selectedSubcat = null;
                ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels / 3;
                categoryList.setLayoutParams(layoutParams);
            }
            // The channel column is rebuilt only when channelIndex differs from the playing index;
            // otherwise it keeps the rows it already showed.
            if (channelIndex != playingChannelIndex)
            {
                channelList.setVisibility(View.VISIBLE);
                channelIndex = playingChannelIndex;
                if (AppState.selectedSubcat == null)
                {
                    channelItems.clear();
                    channelItems.addAll(AppState.selectedCategory.channels);
                    channelAdapter.notifyDataSetChanged();
                    channelList.smoothScrollToPositionFromTop(channelIndex, 0, 100);
                    channelList.setSelection(channelIndex);
                    channelList.setItemChecked(channelIndex, true);
                } else
                {
                    channelItems.clear();
                    channelItems.addAll(AppState.selectedSubcat.channels);
                    channelAdapter.notifyDataSetChanged();
                    channelList.smoothScrollToPositionFromTop(channelIndex, 0, 100);
                    channelList.setSelection(channelIndex);
                    channelList.setItemChecked(channelIndex, true);
                }
            }
            // Focus goes to the channel column so the D-pad moves within the restored list.
            channelList.requestFocus();
        }
    }

    public AdapterView.OnItemClickListener infoClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowid)
        {
            // the last info entry resets the login data
            if (position == 6)
            {
                // The stored active_code is blanked and committed synchronously before
                // LoginActivity opens. Every index is then set to -1 before finish, so the onStop
                // that follows writes -1 into all the player_* preferences.
                AppState.prefsEditor.putString("active_code", "");
                AppState.prefsEditor.commit();

                startActivity(new Intent(PlayerActivity.this, LoginActivity.class));
                listMode = -1;
                categoryIndex = -1;
                subcatIndex = -1;
                channelIndex = -1;
                playingListMode = -1;
                savedCategoryIndex = -1;
                savedSubcatIndex = -1;
                playingChannelIndex = -1;
                finish();
            }
        }
    };

    /**
     * Picking the row that is already playing only closes the picker and shows the controls; any
     * other row starts through startPlayback(true).
     */
    public AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowid)
        {

            channelIndex = position;
            resolveSelection();
            // The test compares the index fields, not the resolved objects, so the same row in a
            // different mode or group counts as a new channel.
            if ((listMode == playingListMode) && (categoryIndex == savedCategoryIndex) && (subcatIndex == savedSubcatIndex) && (playingChannelIndex == channelIndex))
            {
                popupLayout.setVisibility(View.GONE);
                playerControls.setVisibility(View.VISIBLE);
                lastControlTime = getPlaybackTime();
                return;
            }
            startPlayback(true);
            playerControls.setVisibility(View.GONE);
        }
    };

    /**
     * Opens a subcategory: shows its cached channels, or starts StreamListTask when its list is
     * empty, which fills the column once the reply arrives.
     */
    public AdapterView.OnItemClickListener subcatClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowid)
        {
            subcatIndex = position;
            channelIndex = -1;
            resolveSelection();

            if (AppState.selectedSubcat == null)
            {
                return;
            }
            channelList.setVisibility(View.VISIBLE);
            // The column's list is emptied now; on the fetch path it is refilled and the adapter
            // notified in StreamListTask.onPostExecute.
            channelItems.clear();
            if (AppState.selectedSubcat.channels.isEmpty())
            {
                new StreamListTask().execute();
            } else
            {
                channelItems.addAll(AppState.selectedSubcat.channels);
                channelAdapter.notifyDataSetChanged();
                channelList.smoothScrollToPositionFromTop(0, 0, 100);
                channelIndex = -1;
                channelList.setSelection(0);
                channelList.setItemChecked(channelIndex, true);
                channelList.requestFocus();
            }

            // Narrows the category column to a strip of pop_item_image_size plus 19 dp; the back
            // key on the subcategory column restores a third of the screen width.
            ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
            float categoryArrowWidth = getResources().getDimension(R.dimen.pop_item_image_size);
            layoutParams.width = Math.round(categoryArrowWidth + 19 * getResources().getDisplayMetrics().density);
            categoryList.setLayoutParams(layoutParams);
        }
    };

    /**
     * Opens a category: both lower columns are hidden and their indices reset, then either the
     * subcategory column or the channel column is filled and shown.
     */
    public AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowid)
        {

            channelList.setVisibility(View.GONE);
            subcatList.setVisibility(View.GONE);
            categoryIndex = position;
            subcatIndex = -1;
            channelIndex = -1;
            resolveSelection();

            if (AppState.selectedCategory == null)
            {
                return;
            }
            if (!AppState.selectedCategory.subcategories.isEmpty())
            {
                subcatList.setVisibility(View.VISIBLE);
                subcatItems.clear();
                subcatItems.addAll(AppState.selectedCategory.subcategories);
                subcatAdapter.notifyDataSetChanged();
                subcatList.smoothScrollToPositionFromTop(0, 0, 100);
                subcatIndex = -1;
                subcatList.setSelection(0);
                // setItemChecked with -1 leaves no row checked, while setSelection(0) puts the
                // list at its first row.
                subcatList.setItemChecked(subcatIndex, true);
                subcatList.requestFocus();
            } else
            {
                channelList.setVisibility(View.VISIBLE);
                channelItems.clear();
                if (AppState.selectedCategory.channels.isEmpty())
                {
                    new StreamListTask().execute();
                } else
                {
                    channelItems.clear();
                    channelItems.addAll(AppState.selectedCategory.channels);
                    channelAdapter.notifyDataSetChanged();
                    channelList.smoothScrollToPositionFromTop(0, 0, 100);
                    channelIndex = -1;
                    channelList.setSelection(0);
                    channelList.setItemChecked(channelIndex, true);
                    channelList.requestFocus();
                }
            }
            // The category column always gets a third of the screen width here, undoing the narrow
            // width set when a subcategory was opened.
            ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels / 3;
            categoryList.setLayoutParams(layoutParams);
        }
    };

    /**
     * Player time recorded whenever the controls are shown from a key, tap or button; touches on
     * the control bar set it to 0.
     */
    public long lastControlTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        gestureDetector = new GestureDetector(this, new GestureListener());
        // The HH:mm pattern formats the clock and the EPG start times.
        timeFormat = new SimpleDateFormat("HH:mm");

        overlayView = findViewById(R.id.operation_volume_brightness);
        percentImage = findViewById(R.id.operation_percent);
        overlayBackground = findViewById(R.id.operation_bg);

        // Volume comes from STREAM_MUSIC, the stream the gestures later set; brightness starts at
        // 0.5 instead of being read from the window.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        brightness = 0.5f;

        // The screen size is stored in AppState once; the subcategory back key uses
        // AppState.screenWidth, while other handlers read the display metrics again.
        AppState.screenWidth = getResources().getDisplayMetrics().widthPixels;
        AppState.screenHeight = getResources().getDisplayMetrics().heightPixels;
        popupLayout = findViewById(R.id.popupwin);
        channelPopup = findViewById(R.id.pop_channels);

        mainRadioGroup = findViewById(R.id.main_list);
        categoryList = findViewById(R.id.cat_list);
        subcatList = findViewById(R.id.subcat_list);
        channelList = findViewById(R.id.chn_list);
        // All three columns start a third of the screen wide.
        ViewGroup.LayoutParams categoryParams = categoryList.getLayoutParams();
        categoryParams.width = AppState.screenWidth / 3;
        categoryList.setLayoutParams(categoryParams);
        ViewGroup.LayoutParams subcatParams = subcatList.getLayoutParams();
        subcatParams.width = AppState.screenWidth / 3;
        subcatList.setLayoutParams(subcatParams);
        ViewGroup.LayoutParams channelParams = channelList.getLayoutParams();
        channelParams.width = AppState.screenWidth / 3;
        channelList.setLayoutParams(channelParams);

        channelIcon = findViewById(R.id.channel_icon);
        // setClipToOutline exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            channelIcon.setClipToOutline(true);
        }

        channelNameView = findViewById(R.id.channel_name);
        packageNameView = findViewById(R.id.package_name);

        clockView = findViewById(R.id.current_time);

        epgBar = findViewById(R.id.epg_bar);
        epgProgress = findViewById(R.id.epg_progressbar);
        epgCurrentStart = findViewById(R.id.epg_start_current);
        epgNextStart = findViewById(R.id.epg_start_next);
        epgCurrentTitle = findViewById(R.id.epg_current);
        epgNextTitle = findViewById(R.id.epg_next);

        vodBar = findViewById(R.id.vod_bar);
        vodYear = findViewById(R.id.vod_year);
        vodGenre = findViewById(R.id.vod_genre);
        vodActors = findViewById(R.id.vod_actors);

        playerControls = findViewById(R.id.rlPlayerContorls);
        currentTimeView = findViewById(R.id.tvVideoCurrent);
        durationView = findViewById(R.id.tvVideoDuration);
        progressBar = findViewById(R.id.sbPlayerProgress);
        playButton = findViewById(R.id.btnPlay);
        prevButton = findViewById(R.id.btnPrev);
        nextButton = findViewById(R.id.btnNext);
        loadingBar = findViewById(R.id.pbLoading);

        // Consuming every touch on the control bar keeps taps there from reaching onTouchEvent and
        // the gesture detector.
        playerControls.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                lastControlTime = 0;
                return true;
            }
        });

        playButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Acts on ACTION_DOWN only and consumes every event: playing pauses, paused
                // resumes, and any other state restarts the last channel through
                // startPlayback(false).
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (mediaPlayer.isPlaying())
                    {
                        pausePlayback();
                    } else if (mediaPlayer.getPlayerState() == Media.State.Paused)
                    {
                        resumePlayback();
                    } else
                    {
                        startPlayback(false);
                    }
                }
                return true;
            }
        });

        prevButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Previous is ignored while the picker is open and at index 0; otherwise
                    // playingChannelIndex steps down and the channel reloads from the playing
                    // group.
                    if (popupLayout.getVisibility() == View.VISIBLE)
                        return true;
                    if (playingChannelIndex > 0)
                    {
                        playingChannelIndex -= 1;
                        startPlayback(false);
                        playerControls.setVisibility(View.VISIBLE);
                        lastControlTime = getPlaybackTime();
                    }
                }
                return true;
            }
        });

        nextButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (popupLayout.getVisibility() == View.VISIBLE)
                        return true;
                    if (currentCategory == null)
                        return true;
                    // The upper limit is the size of the playing subcategory's list when there is
                    // one, else the category's. Example: with 10 channels an index of 9 stays put.
                    if ((playingChannelIndex + 1) < (playingSubcat != null ? playingSubcat : currentCategory).channels.size())
                    {
                        playingChannelIndex += 1;
                        startPlayback(false);
                        playerControls.setVisibility(View.VISIBLE);
                        lastControlTime = getPlaybackTime();
                    }
                }
                return true;
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar sb)
            {
                // seeking marks a drag in progress. On release the percentage becomes seconds
                // through mediaLength, then milliseconds for setTime. Example: mediaLength 600 and
                // progress 25 seek to 150 s, that is 150000 ms.
                seeking = true;
            }

            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean userInput)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb)
            {
                seeking = false;
                int progress = sb.getProgress();
                int pos = (int) (mediaLength * progress / 100);
                sb.setProgress(progress);
                mediaPlayer.setTime(pos * 1000);
            }
        });

        // Key events on the seek bar go to onKey, which passes key-downs to onKeyDown and handles
        // the fast-forward release.
        progressBar.setOnKeyListener(this);

        videoSurface = findViewById(R.id.sfVideoPlayer);

        liveButton = findViewById(R.id.btnLive);
        liveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Switching to live re-attaches the three column listeners, since the info button
                // replaces the category one, then resets the columns and fills the category column
                // from AppState.categories.
                ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels / 3;
                categoryList.setLayoutParams(layoutParams);

                categoryList.setOnItemClickListener(categoryClickListener);
                subcatList.setOnItemClickListener(subcatClickListener);
                channelList.setOnItemClickListener(channelClickListener);
                channelPopup.setVisibility(View.VISIBLE);
                listMode = 0;
                categoryItems.clear();
                categoryItems.addAll(AppState.categories);
                categoryAdapter.notifyDataSetChanged();

                categoryList.setVisibility(View.VISIBLE);
                categoryIndex = -1;
                categoryList.setSelection(0);
                categoryList.setItemChecked(categoryIndex, true);
                categoryList.smoothScrollToPositionFromTop(0, 0, 100);
                categoryList.requestFocus();

                subcatList.setVisibility(View.GONE);
                subcatItems.clear();
                subcatAdapter.notifyDataSetChanged();

                channelList.setVisibility(View.GONE);
                channelItems.clear();
                channelAdapter.notifyDataSetChanged();
            }
        });
        movieButton = findViewById(R.id.btnMovie);
        movieButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels / 3;
                categoryList.setLayoutParams(layoutParams);

                categoryList.setOnItemClickListener(categoryClickListener);
                subcatList.setOnItemClickListener(subcatClickListener);
                channelList.setOnItemClickListener(channelClickListener);

                // With no movie categories the click stops after re-attaching the listeners,
                // keeping the previous mode and lists on screen.
                if (AppState.movies.size() == 0)
                {
                    return;
                }
                channelPopup.setVisibility(View.VISIBLE);
                listMode = 1;
                categoryItems.clear();
                categoryItems.addAll(AppState.movies);
                categoryAdapter.notifyDataSetChanged();

                categoryList.smoothScrollToPositionFromTop(0, 0, 100);
                categoryIndex = -1;
                categoryList.setSelection(0);
                categoryList.setItemChecked(categoryIndex, true);
                categoryList.requestFocus();

                subcatList.setVisibility(View.GONE);
                subcatItems.clear();
                subcatAdapter.notifyDataSetChanged();

                channelList.setVisibility(View.GONE);
                channelItems.clear();
                channelAdapter.notifyDataSetChanged();

            }
        });

        serieButton = findViewById(R.id.btnSerie);
        serieButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels / 3;
                categoryList.setLayoutParams(layoutParams);

                categoryList.setOnItemClickListener(categoryClickListener);
                subcatList.setOnItemClickListener(subcatClickListener);
                channelList.setOnItemClickListener(channelClickListener);

                if (AppState.series.size() == 0)
                {
                    return;
                }
                channelPopup.setVisibility(View.VISIBLE);
                listMode = 2;
                categoryItems.clear();
                categoryItems.addAll(AppState.series);
                categoryAdapter.notifyDataSetChanged();

                categoryList.smoothScrollToPositionFromTop(0, 0, 100);
                categoryIndex = -1;
                categoryList.setSelection(0);
                categoryList.setItemChecked(categoryIndex, true);
                categoryList.requestFocus();

                subcatList.setVisibility(View.GONE);
                subcatItems.clear();
                subcatAdapter.notifyDataSetChanged();

                channelList.setVisibility(View.GONE);
                channelItems.clear();
                channelAdapter.notifyDataSetChanged();
            }
        });

        // The info entries are rebuilt on every onCreate into the shared AppState.infoItems. Their
        // order matters: the seventh entry, at index 6, is the reset row that infoClickListener
        // acts on.
        AppState.infoItems.clear();
        {
            Category item = new Category();
            item.id = 0;
            item.name = "ActiveCode";
            item.value = AppState.activeCode;
            AppState.infoItems.add(item);
        }
        {
            Category item = new Category();
            item.id = 0;
            item.name = "Expire date";
            item.value = AppState.expireDate;
            AppState.infoItems.add(item);
        }
        {
            Category item = new Category();
            item.id = 0;
            item.name = "Mac Address";
            item.value = AppState.macAddress;
            AppState.infoItems.add(item);
        }
        {
            Category item = new Category();
            item.id = 0;
            item.name = "Device Manufacturer";
            item.value = Build.MANUFACTURER.toUpperCase();
            AppState.infoItems.add(item);
        }
        {
            Category item = new Category();
            item.id = 0;
            item.name = "App ID";
            item.value = "com.syrerix.code";
            AppState.infoItems.add(item);
        }
        {
            Category item = new Category();
            item.id = 0;
            item.name = "App Version";
            item.value = "3.1.2";
            AppState.infoItems.add(item);
        }
        {
            Category item = new Category();
            item.id = 0;
            item.name = "Reset Data";
            item.value = "Click to reset your connection infos";
            AppState.infoItems.add(item);
        }
        infoButton = findViewById(R.id.btnInfo);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels / 3;
                categoryList.setLayoutParams(layoutParams);

                // Info mode swaps in infoClickListener for the category column; the other mode
                // buttons and openChannelPopup put categoryClickListener back.
                categoryList.setOnItemClickListener(infoClickListener);
                channelPopup.setVisibility(View.VISIBLE);
                listMode = 3;

                categoryList.setVisibility(View.VISIBLE);
                subcatList.setVisibility(View.GONE);
                channelList.setVisibility(View.GONE);

                categoryItems.clear();
                categoryItems.addAll(AppState.infoItems);
                categoryAdapter.notifyDataSetChanged();

                categoryList.smoothScrollToPositionFromTop(0, 0, 100);
                categoryIndex = -1;
                categoryList.setSelection(0);
                categoryList.setItemChecked(categoryIndex, true);
                categoryList.requestFocus();

            }
        });

        categoryList.setOnItemClickListener(categoryClickListener);
        categoryList.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Back closes the lower columns and gives focus to the radio button of the current
                // mode, with the info button for any other mode. Left and right move by a page of
                // visible rows and wrap between first and last at the ends; the index moves
                // without a click, so no column is reloaded until a row is chosen.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_BACK:
                        {
                            channelList.setVisibility(View.GONE);
                            subcatList.setVisibility(View.GONE);
                            categoryIndex = -1;
                            categoryList.setSelection(0);
                            categoryList.setItemChecked(categoryIndex, true);

                            if (listMode == 0)
                            {
                                liveButton.requestFocus();
                            } else if (listMode == 1)
                            {
                                movieButton.requestFocus();
                            } else if (listMode == 2)
                            {
                                serieButton.requestFocus();
                            } else
                            {
                                infoButton.requestFocus();
                            }

                            return true;
                        }
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        {
                            // Left: when the first visible row is within one page of the top, jump
                            // to row 0, or to the last row when already on row 0; otherwise move
                            // the index and the scroll target up by the number of visible
                            // children. Example: first visible 20, 8 children and index 24 move
                            // the index to 16 and scroll toward 12.
                            int pageUp = categoryList.getFirstVisiblePosition();
                            int count = categoryList.getChildCount();
                            if (pageUp <= count)
                            {
                                if (categoryIndex == 0)
                                    categoryIndex = categoryList.getCount() - 1;
                                else categoryIndex = 0;
                                categoryList.smoothScrollToPosition(categoryIndex);
                                categoryList.setSelection(categoryIndex);
                            } else
                            {
                                categoryIndex -= count;
                                categoryList.smoothScrollToPosition(pageUp - count);
                                categoryList.setSelection(categoryIndex);
                            }
                            return true;
                        }
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        {
                            int pageDown = categoryList.getFirstVisiblePosition();
                            int count = categoryList.getChildCount();
                            // Right: when the last page is visible, toggle between the last row
                            // and row 0; otherwise advance by a page, clamped to the last row.
                            // Example: 30 rows, first visible 0, 8 children and index 3 move the
                            // index to 11.
                            if ((pageDown + count) >= categoryList.getCount())
                            {
                                if (categoryIndex == categoryList.getCount() - 1)
                                    categoryIndex = 0;
                                else categoryIndex = categoryList.getCount() - 1;
                                categoryList.smoothScrollToPosition(categoryIndex);
                                categoryList.setSelection(categoryIndex);
                            } else
                            {
                                categoryIndex += count;
                                if (categoryIndex >= categoryList.getCount())
                                {
                                    categoryIndex = categoryList.getCount() - 1;
                                    categoryList.smoothScrollToPosition(categoryIndex);
                                } else
                                {
                                    categoryList.smoothScrollToPosition(pageDown + count);
                                }
                                categoryList.setSelection(categoryIndex);
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        subcatList.setOnItemClickListener(subcatClickListener);
        subcatList.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_BACK:
                        {
                            // Back closes the channel column, clears the subcategory choice and
                            // hands focus and a third of the screen width back to the category
                            // column.
                            channelList.setVisibility(View.GONE);
                            subcatIndex = -1;

                            subcatList.setSelection(0);
                            subcatList.setItemChecked(subcatIndex, true);
                            categoryList.clearFocus();
                            categoryList.requestFocus();
                            categoryList.requestFocusFromTouch();
                            ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
                            layoutParams.width = AppState.screenWidth / 3;
                            categoryList.setLayoutParams(layoutParams);

                            return true;
                        }
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        {
                            // Same paging as the category column, applied to subcatIndex and the
                            // subcategory list.
                            int pageUp = subcatList.getFirstVisiblePosition();
                            int count = subcatList.getChildCount();
                            if (pageUp <= count)
                            {
                                if (subcatIndex == 0) subcatIndex = subcatList.getCount() - 1;
                                else subcatIndex = 0;
                                subcatList.smoothScrollToPosition(subcatIndex);
                                subcatList.setSelection(subcatIndex);
                            } else
                            {
                                subcatIndex -= count;
                                subcatList.smoothScrollToPosition(pageUp - count);
                                subcatList.setSelection(subcatIndex);
                            }
                            return true;
                        }
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        {
                            int pageDown = subcatList.getFirstVisiblePosition();
                            int count = subcatList.getChildCount();
                            if ((pageDown + count) >= subcatList.getCount())
                            {
                                if (subcatIndex == subcatList.getCount() - 1) subcatIndex = 0;
                                else subcatIndex = subcatList.getCount() - 1;
                                subcatList.smoothScrollToPosition(subcatIndex);
                                subcatList.setSelection(subcatIndex);

                            } else
                            {
                                subcatIndex += count;
                                if (subcatIndex >= subcatList.getCount())
                                {
                                    subcatIndex = subcatList.getCount() - 1;
                                    subcatList.smoothScrollToPosition(subcatIndex);
                                } else
                                {
                                    subcatList.smoothScrollToPosition(pageDown + count);
                                }
                                subcatList.setSelection(subcatIndex);
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        channelList.setOnItemClickListener(channelClickListener);
        channelList.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_BACK:
                        {
                            // Back returns focus one level up: to the subcategory column if one
                            // was chosen, else the category column, else the info button.
                            channelIndex = -1;
                            channelList.setSelection(0);
                            channelList.setItemChecked(channelIndex, true);

                            if (subcatIndex != -1)
                            {
                                subcatList.clearFocus();
                                subcatList.requestFocus();
                                subcatList.requestFocusFromTouch();
                            } else if (categoryIndex != -1)
                            {
                                categoryList.clearFocus();
                                categoryList.requestFocus();
                                categoryList.requestFocusFromTouch();
                            } else
                            {
                                infoButton.requestFocus();
                            }

                            return true;
                        }
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        {
                            int pageUp = channelList.getFirstVisiblePosition();
                            int count = channelList.getChildCount();
                            if (pageUp <= count)
                            {
                                if (channelIndex == 0) channelIndex = channelList.getCount() - 1;
                                else channelIndex = 0;
                                channelList.smoothScrollToPosition(channelIndex);
                                channelList.setSelection(channelIndex);
                            } else
                            {
                                channelIndex -= count;
                                channelList.smoothScrollToPosition(pageUp - count);
                                channelList.setSelection(channelIndex);
                            }
                            return true;
                        }
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        {
                            int pageDown = channelList.getFirstVisiblePosition();
                            int count = channelList.getChildCount();
                            // Right paging here starts from the list's selected position and
                            // leaves channelIndex unchanged, and its test compares with the last
                            // index rather than the count. Example: 50 rows, first visible 10, 8
                            // children and selected 12 move the selection to 20.
                            int selected = channelList.getSelectedItemPosition();
                            int last = channelList.getCount() - 1;
                            if ((pageDown + count) >= last)
                            {
                                if (selected == last) selected = 0;
                                else selected = last;
                                channelList.smoothScrollToPosition(selected);
                                channelList.setSelection(selected);

                            } else
                            {
                                selected += count;
                                if (selected >= last)
                                {
                                    selected = last;
                                    channelList.smoothScrollToPosition(selected);
                                } else
                                {
                                    channelList.smoothScrollToPosition(pageDown + count);
                                }
                                channelList.setSelection(selected);
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Each adapter wraps the list object that the handlers later clear and refill; single
        // choice mode keeps setItemChecked to one checked row per column.
        categoryAdapter = new CategoryAdapter(this, categoryItems);
        categoryList.setAdapter(categoryAdapter);
        categoryList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        subcatAdapter = new CategoryAdapter(this, subcatItems);
        subcatList.setAdapter(subcatAdapter);
        subcatList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        channelAdapter = new ChannelAdapter(this, channelItems);
        channelList.setAdapter(channelAdapter);
        channelList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // -1 everywhere means nothing browsed or played, so the startPlayback(true) call in
        // onStart returns early until a channel is picked.
        listMode = -1;
        playingListMode = -1;
        categoryIndex = -1;
        savedCategoryIndex = -1;
        subcatIndex = -1;
        savedSubcatIndex = -1;
        channelIndex = -1;
        playingChannelIndex = -1;
        savedPlaybackTime = 0;

        loadingBar.setVisibility(View.GONE);
        playerControls.setVisibility(View.GONE);
        // The picker starts open on the live categories with the lower columns hidden.
        popupLayout.setVisibility(View.VISIBLE);
        categoryList.setVisibility(View.VISIBLE);
        subcatList.setVisibility(View.GONE);
        channelList.setVisibility(View.GONE);

        listMode = 0;
        liveButton.setChecked(true);
        categoryItems.addAll(AppState.categories);

        Toast.makeText(this, AppState.statusMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public final void resumePlayback()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.play();
        }
    }

    public final long getPlaybackTime()
    {
        // Returns the player time in milliseconds while playing and 0 in every other state,
        // including paused; it needs the player built in onStart.
        if (mediaPlayer.isPlaying())
        {
            return mediaPlayer.getTime();
        } else
        {
            return 0;
        }
    }

    public final void pausePlayback()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.pause();
        }
    }

    public final void stopPlayback()
    {
        if (mediaPlayer != null)
        {
            // pause then stop; with no player both are skipped.
            mediaPlayer.pause();
            mediaPlayer.stop();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back steps out one layer at a time: the picker closes and the controls show; while
        // playing, visible controls are hidden, otherwise playback stops; when nothing plays the
        // activity ends and the process exits.
        if (popupLayout.getVisibility() == View.VISIBLE)
        {
            playerControls.setVisibility(View.VISIBLE);
            popupLayout.setVisibility(View.GONE);
        } else if (mediaPlayer.isPlaying())
        {
            if (playerControls.getVisibility() == View.VISIBLE)
            {
                playerControls.setVisibility(View.INVISIBLE);
                popupLayout.setVisibility(View.GONE);
            } else stopPlayback();
        } else
        {
            onStop();
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            // A new LibVLC and MediaPlayer are built on every start and released in onStop. The
            // options select OpenSL ES audio output, audio time stretching and verbose logging.
            ArrayList<String> options = new ArrayList<>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("-vvv");
            libVlc = new LibVLC(this, options);
            libVlc.setUserAgent("SyreRix Player", "SyreRix/Player");
            surfaceHolder = videoSurface.getHolder();
            surfaceHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(new MediaEventListener(this));
            // Video goes to the SurfaceView through the VLC video output, with VideoViewCallback
            // registered before the views are attached.
            IVLCVout vlcOut = mediaPlayer.getVLCVout();
            vlcOut.setVideoView(videoSurface);
            vlcOut.addCallback(new VideoViewCallback(this, vlcOut));
            vlcOut.attachViews();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Restarts the current selection; on the first start every index is -1, so it only stops
        // the fresh player and returns.
        startPlayback(true);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // State is read before the player is released, because getPlaybackTime asks the live
        // player; apply writes the preferences in the background.
        savedPlaybackTime = getPlaybackTime();
        // player_mode, player_cat, player_subcat and player_chn hold the playing indices, with -1
        // meaning none.
        AppState.prefsEditor.putInt("player_mode", playingListMode);
        AppState.prefsEditor.putInt("player_cat", savedCategoryIndex);
        AppState.prefsEditor.putInt("player_subcat", savedSubcatIndex);
        AppState.prefsEditor.putInt("player_chn", playingChannelIndex);
        AppState.prefsEditor.putLong("player_time", savedPlaybackTime);
        AppState.prefsEditor.apply();

        stopPlayback();

        if (mediaPlayer != null)
        {
            stopPlayback();
            mediaPlayer.release();
            libVlc.release();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // hide the volume/brightness overlay
            overlayView.setVisibility(View.INVISIBLE);
        }
        // Every touch that no view consumed goes to the gesture detector, whose result becomes
        // this method's return value.
        return gestureDetector.onTouchEvent(event);
    }

    public Boolean seeking = Boolean.FALSE;
    /**
     * mediaLength is the media duration in seconds used by the seek arithmetic, and while it is 0
     * the fast-forward keys do nothing. seeking is true while a seek bar drag or fast-forward
     * press is moving the position.
     */
    public long mediaLength = 0;

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        // Key-downs on the seek bar go to onKeyDown; releasing fast-forward jumps to the
        // percentage the presses moved the bar to. Example: mediaLength 3600 and progress 10 seek
        // to 360 s.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            return onKeyDown(keyCode, event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                {
                    if (mediaLength > 0)
                    {
                        seeking = false;
                        int progress = progressBar.getProgress();
                        int pos = (int) (mediaLength * progress / 100);
                        mediaPlayer.setTime(pos * 1000);
                        playerControls.setVisibility(View.VISIBLE);
                        lastControlTime = 0;
                    }
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Handles the keys that reach the activity, plus the seek bar key-downs passed on by
        // onKey.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
                // Left and right change the volume by one step with a feedback sound through
                // adjustVolume instead of seeking.
                audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
            {
                audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            {
                if (popupLayout.getVisibility() != View.VISIBLE)
                {
                    openChannelPopup();
                }
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            {
                // Play resumes a paused stream or restarts the last channel, and does nothing
                // while already playing.
                if (!mediaPlayer.isPlaying())
                {
                    if (mediaPlayer.getPlayerState() == Media.State.Paused)
                    {
                        resumePlayback();
                    } else
                    {
                        startPlayback(false);
                    }
                    playerControls.setVisibility(View.VISIBLE);
                    lastControlTime = getPlaybackTime();
                }
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            {
                if (mediaPlayer.getPlayerState() == Media.State.Playing)
                {
                    pausePlayback();
                    playerControls.setVisibility(View.VISIBLE);
                    lastControlTime = getPlaybackTime();
                }
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            {
                if (mediaPlayer.isPlaying())
                {
                    pausePlayback();
                } else if (mediaPlayer.getPlayerState() == Media.State.Paused)
                {
                    resumePlayback();
                } else
                {
                    startPlayback(false);
                }
                playerControls.setVisibility(View.VISIBLE);
                lastControlTime = getPlaybackTime();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_STOP:
            {
                if (mediaPlayer.isPlaying())
                {
                    stopPlayback();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            {
                // Down steps to the previous channel like MEDIA_PREVIOUS; while the picker is open
                // it returns false and leaves the key unhandled.
                if (popupLayout.getVisibility() == View.VISIBLE)
                    return false;
                if (playingChannelIndex > 0)
                {
                    playingChannelIndex -= 1;
                    startPlayback(false);
                    playerControls.setVisibility(View.VISIBLE);
                    lastControlTime = getPlaybackTime();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            {
                if (popupLayout.getVisibility() == View.VISIBLE)
                    return false;
                if (currentCategory == null)
                    return true;
                // Up also puts categoryIndex and AppState.selectedCategory back on the playing
                // category before stepping to the next channel.
                categoryIndex = savedCategoryIndex;
                AppState.selectedCategory = currentCategory;
                if ((playingChannelIndex + 1) < (playingSubcat != null ? playingSubcat : currentCategory).channels.size())
                {
                    playingChannelIndex += 1;
                    startPlayback(false);
                    playerControls.setVisibility(View.VISIBLE);
                    lastControlTime = getPlaybackTime();
                }
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            {
                // Each fast-forward key-down moves the seek bar one percent and shows the target
                // time, as H:MM:SS from an hour up and MM:SS below; the seek itself happens on
                // release. Example: mediaLength 5400 and progress 70 give 3780 s, shown as
                // 1:03:00.
                if ((mediaPlayer.isPlaying() && (mediaPlayer.isSeekable())))
                {
                    if (mediaLength > 0)
                    {
                        seeking = true;
                        playerControls.setVisibility(View.VISIBLE);
                        lastControlTime = getPlaybackTime() + 1000;
                        int progress = progressBar.getProgress();
                        progress += 1;
                        progressBar.setProgress(progress);
                        long seconds = mediaLength * progress / 100;
                        if (seconds >= 3600)
                        {
                            currentTimeView.setText(String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60));
                        } else
                        {
                            currentTimeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
                        }
                    }
                }
                break;
            }
            case KeyEvent.KEYCODE_BACK:
            {
                // Back with the picker closed asks to exit; with it open the picker is made
                // INVISIBLE and the method returns false.
                if (popupLayout.getVisibility() != View.VISIBLE)
                {
                    onExit();
                    return true;
                } else
                {
                    popupLayout.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus it re-applies sticky immersive full screen, hiding
        // the status and navigation bars while keeping the layout stable.
        if (hasFocus)
        {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
