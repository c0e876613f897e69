/*
 * Tests LoginActivity against IptvService and the player screens reached after it. It covers
 * refusing an empty code and an inactive one, retrying a saved code on start, the lists and toast
 * after an accepted login, and the Info list with its reset back to the login. Request assertions
 * read IptvService.requests, which AppTest clears before each test.
 */
package com.syrerix.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.IptvService;
import unnamed.AppState;

public class LoginTest extends AppTest
{
    // an empty code is refused on the spot; a code goes with the MAC to the licence check, which refuses
    @Test
    public void loginSendsTheCodeAndShowsTheRefusal()
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Please enter your active code", login.statusView.getText().toString());
        // No login request may reach the service for an empty code.
        assertTrue(IptvService.requests.stream().noneMatch(r -> r.startsWith("/android/login")));

        login.codeView.setText("4711");
        login.findViewById(R.id.login_button).performClick();
        // The status leaves the connecting text only in onPostExecute, so this waits for the
        // service's answer to be shown.
        waitFor(() -> !login.statusView.getText().toString().startsWith("Connecting"));
        assertEquals("Code 4711 is not active", login.statusView.getText().toString());
        // The exact query: code first, then the MAC, URI-encoded the same way LoginTask encodes
        // it.
        assertTrue(IptvService.requests.contains("/android/login?code=4711&mac=" + android.net.Uri.encode(AppState.macAddress)));
        assertTrue(!login.isFinishing());
    }

    @Test
    public void savedCodeIsTriedOnStart()
    {
        // Written before the activity is built so that onCreate finds it; the wait only needs an
        // answer mentioning 777 on the status line.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("active_code", "777").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.statusView.getText().toString().contains("777"));
        assertEquals("777", login.codeView.getText().toString());
    }

    // behind the check the three lists load and the player opens with the status message
    @Test
    public void acceptedLoginLoadsTheListsAndOpensThePlayer()
    {
        openPlayer();
        assertEquals(3, AppState.categories.size());
        assertEquals("Sports", AppState.categories.get(1).name);
        assertEquals("Tennis", AppState.categories.get(1).subcategories.get(1).name);
        assertEquals(1, AppState.movies.get(0).kind);
        assertEquals("Drama", AppState.series.get(0).name);
        assertEquals(2, AppState.series.get(0).kind);
        // The status message from the login is shown as a toast when the player opens.
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
        // The player opens on the live categories, one row per entry in AppState.categories.
        assertEquals(3, player.categoryList.getAdapter().getCount());
    }

    // the Info list, and "Reset Data" clearing the code and returning to the login
    @Test
    public void infoListShowsTheLoginAndResetsIt()
    {
        openPlayer();
        // Saved here because openPlayer skips LoginTask, so Reset Data has a saved code to clear.
        AppState.prefsEditor.putString("active_code", "1234").commit();
        player.infoButton.performClick();
        // The expected values in row order are the code, the expiry, the MAC and the upper-case
        // manufacturer, followed by two fixed values.
        String[] values = {"1234", "2027-12-31", AppState.macAddress, android.os.Build.MANUFACTURER.toUpperCase(), "com.syrerix.code", "3.1.2"};
        for (int i = 0; i < values.length; i++)
        {
            View row = player.categoryAdapter.getView(i, null, player.categoryList);
            assertEquals(values[i], text(row, R.id.item_value));
        }
        assertEquals("Reset Data", text(player.categoryAdapter.getView(6, null, player.categoryList), R.id.item_name));

        // Row 6 is Reset Data: it must leave the saved code empty rather than removed, start
        // LoginActivity and finish the player.
        click(player.categoryList, 6);
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("active_code", null));
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(player.isFinishing());
    }
}
