/*
 * Base for the Robolectric tests. Each test starts IptvService with an empty request log.
 * openPlayer reaches PlayerActivity the way an accepted login does, but without the login request.
 * The app's results come back to the main looper, so waitFor alternately runs that looper and
 * sleeps until a condition holds or 10 s pass; click and idle build on it.
 */
package com.syrerix.code;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.IptvService;
import unnamed.AppState;

/**
 * Starts the service's stand-in; opens the player behind the login check as an accepted login would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    public ActivityController<PlayerActivity> controller;
    public PlayerActivity player;

    @Before
    public void startService()
    {
        IptvService.start();
        // The log is cleared so that assertions see only requests made by the current test.
        IptvService.requests.clear();
    }

    /** LoginActivity as an accepted login leaves it: AppState set, then the step after the check. */
    public LoginActivity acceptedLogin()
    {
        // setup runs onCreate, which sets prefsEditor and macAddress before the fields below are
        // filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The values LoginTask would store; hash must be set before CategoriesTask, since
        // loadCategories sends it.
        AppState.hash = "h1";
        AppState.activeCode = "1234";
        AppState.expireDate = "2027-12-31";
        AppState.statusMessage = "Welcome";
        login.new CategoriesTask().execute();
        // CategoriesTask finishes the activity only after all three lists load, so this waits for
        // the lists and for the player intent.
        waitFor(login::isFinishing);
        return login;
    }

    public void openPlayer()
    {
        // The intent CategoriesTask started is replayed into a new PlayerActivity that setup takes
        // through creation and resume.
        Intent intent = shadowOf(acceptedLogin()).getNextStartedActivity();
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
    }

    /** Opens a list row and waits for the lists that it loads. */
    public void click(android.widget.ListView list, int position)
    {
        // Passes no row view, uses the position as the id, then runs the looper so work posted by
        // the click is applied.
        list.performItemClick(null, position, position);
        idle();
    }

    public static void idle()
    {
        // A condition that already holds runs the main looper once and returns without sleeping.
        waitFor(() -> true);
    }

    /** Runs the main looper until the condition holds, while the background work goes on. */
    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Runs before each check, so callbacks already posted by background work are applied
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                // fail throws, so the loop ends here once about 10 s have passed.
                fail("timed out");
            }
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    public static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
