/*
 * Drives PlayerActivity's lists against IptvService after openPlayer. It covers live categories
 * with sub-categories and programme titles, movies and series with their genres, the five-minute
 * limit on programme fetches, and null results from failed fetches. Each wait requires both the
 * expected row count and a non-empty currentTitle in the last row. That way the asserts below see
 * filled rows rather than rows that are still loading.
 */
package com.syrerix.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import unnamed.AppState;
import unnamed.Category;
import unnamed.Channel;
import unnamed.HttpUtil;

public class BrowseTest extends AppTest
{
    // live categories, sub-categories and channels, each row with the programme on air
    @Test
    public void browsesLiveTv()
    {
        openPlayer();
        player.liveButton.performClick();
        click(player.categoryList, 0);
        waitFor(() -> (player.channelItems.size() == 3) && !player.channelItems.get(2).currentTitle.isEmpty());
        // Epoch seconds, the unit currentStart and currentEnd are compared in; every channel's
        // programme must cover this moment.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 3; i++)
        {
            Channel channel = player.channelItems.get(i);
            assertTrue(channel.currentStart <= now && now < channel.currentEnd);
            // A null view makes getView build a fresh row, so this checks the adapter's binding
            // rather than what is on screen.
            View row = player.channelAdapter.getView(i, null, player.channelList);
            assertEquals(channel.name, text(row, R.id.item_name));
            assertEquals(channel.currentTitle, text(row, R.id.item_value));
        }
        assertEquals("World News 24", player.channelItems.get(0).name);

        // Category 1 has sub-categories, so the sub-category list replaces the channel list.
        click(player.categoryList, 1);
        assertEquals(View.VISIBLE, player.subcatList.getVisibility());
        assertEquals(View.GONE, player.channelList.getVisibility());
        assertEquals("Football", player.subcatItems.get(0).name);
        // Position 1 is the second sub-category, whose single channel is expected next.
        click(player.subcatList, 1);
        waitFor(() -> (player.channelItems.size() == 1) && !player.channelItems.get(0).currentTitle.isEmpty());
        assertEquals("Tennis TV", player.channelItems.get(0).name);
    }

    // movies and series, each row with its genre; an empty list keeps the popup
    @Test
    public void browsesMoviesAndSeries()
    {
        openPlayer();
        player.movieButton.performClick();
        assertEquals("Comedy", player.categoryItems.get(1).name);
        click(player.categoryList, 0);
        waitFor(() -> (player.channelItems.size() == 3) && !player.channelItems.get(2).currentTitle.isEmpty());
        assertEquals("Fast Road", player.channelItems.get(0).name);
        // For movies the row's value is the genre, so currentTitle holds it.
        assertEquals("Action, Thriller", text(player.channelAdapter.getView(1, null, player.channelList), R.id.item_value));
        assertEquals("2010", player.channelItems.get(1).year);

        player.serieButton.performClick();
        click(player.categoryList, 0);
        waitFor(() -> (player.channelItems.size() == 2) && !player.channelItems.get(1).currentTitle.isEmpty());
        assertEquals("City Lights", player.channelItems.get(1).name);
        assertEquals("Drama", player.channelItems.get(1).genre);

        // With no movie categories left, pressing movies keeps the series list: listMode remains 2
        // and row 0 is still a series category.
        AppState.movies.clear();
        player.movieButton.performClick();
        assertEquals(2, player.listMode);
        assertEquals("Drama", player.categoryItems.get(0).name);
    }

    // a category's programme is fetched at most every 5 minutes
    @Test
    public void epgIsRefetchedAfterFiveMinutes()
    {
        openPlayer();
        player.liveButton.performClick();
        click(player.categoryList, 0);
        waitFor(() -> (player.channelItems.size() == 3) && !player.channelItems.get(0).currentTitle.isEmpty());
        Category news = AppState.categories.get(0);
        Channel channel = news.channels.get(0);
        // The title was fetched moments ago, so a run within 5 minutes must leave the changed
        // title alone.
        channel.currentTitle = "old";
        runEpg(news);
        assertEquals("old", channel.currentTitle);

        // Moving the last fetch back by 300 000 ms plus one makes it just over 5 minutes old, so
        // the next run fetches again and overwrites the title.
        news.lastEpgFetch -= 300001L;
        runEpg(news);
        assertFalse("old".equals(channel.currentTitle));
    }

    private void runEpg(Category category)
    {
        // The second argument is null here; the test waits for FINISHED instead of a visible
        // change.
        PlayerActivity.EpgTask task = player.new EpgTask(category, null);
        task.execute();
        waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    // a failed fetch gives nothing to parse: no list is loaded
    @Test
    public void failedFetchLoadsNothing()
    {
        // A path the service doesn't serve and a closed port both give null from fetch, and
        // loadCategories turns a failed fetch into null, not an empty list.
        assertNull(HttpUtil.fetch("http://iptv.service.example:8888/android/nothing"));
        assertNull(HttpUtil.fetch("http://localhost:1/android/live?action=categories"));
        assertNull(LoginActivity.loadCategories("nothing", 0));
    }
}
