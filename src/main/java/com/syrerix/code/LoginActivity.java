/*
 * Runs the login flow. onCreate reads the device MAC address and, when an earlier accepted login
 * saved a code, tries that code at once. login checks the code and starts LoginTask, which sends
 * the code and MAC in the background. An answer whose status is ok fills AppState, saves the code
 * and starts CategoriesTask. CategoriesTask loads three lists through loadCategories and opens
 * PlayerActivity only if all three load. The status line is written only in onPostExecute or on
 * the main thread, and loadCategories depends on AppState.hash having been set first.
 */
package com.syrerix.code;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppState;
import unnamed.Category;
import unnamed.HttpUtil;

/**
 * The launcher: asks for the active code and logs in with it and the device's MAC address;
 * behind an accepted login it loads the category lists and opens the player.
 */
public class LoginActivity extends Activity
{
    public EditText codeView;
    public TextView statusView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The editor is kept in AppState so code outside this activity writes the same settings
        // file; LoginTask commits the accepted code through it.
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        AppState.prefsEditor = prefs.edit();
        // Read before any login can start, since LoginTask sends it with the code.
        AppState.macAddress = readMacAddress();

        codeView = findViewById(R.id.login_code);
        statusView = findViewById(R.id.login_status);
        // Surrounding spaces are trimmed, so a code of only spaces counts as empty in login.
        findViewById(R.id.login_button).setOnClickListener(view -> login(codeView.getText().toString().trim()));

        // The empty default means no code is saved; a saved code is shown and tried immediately,
        // so a device that logged in before goes straight on if the service still accepts it.
        String savedCode = prefs.getString("active_code", "");
        if (!savedCode.isEmpty())
        {
            codeView.setText(savedCode);
            login(savedCode);
        }
    }

    /**
     * An empty code is refused without any request; otherwise each call starts its own new
     * LoginTask after showing the connecting text.
     */
    public final void login(String code)
    {
        if (code.isEmpty())
        {
            statusView.setText("Please enter your active code");
            return;
        }
        statusView.setText("Connecting...");
        new LoginTask(code).execute();
    }

    /**
     * Returns the first interface address that has exactly six bytes, written as upper-case hex
     * pairs joined by colons. Missing addresses, other lengths and any exception while listing all
     * lead to the fixed fallback, so AppState.macAddress is never empty after onCreate.
     */
    private static String readMacAddress()
    {
        try
        {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                byte[] address = face.getHardwareAddress();
                if ((address != null) && (address.length == 6))
                {
                    StringBuilder mac = new StringBuilder();
                    for (byte b : address)
                    {
                        // The colon goes before every byte but the first; bytes 0x0A and -1 give
                        // "0A:FF", because a negative byte is formatted as its unsigned value.
                        mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return mac.toString();
                }
            }
        } catch (Exception e)
        {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Its result is the raw response body, or null when HttpUtil.fetch fails.
     */
    public class LoginTask extends AsyncTask
    {
        public String code;

        public LoginTask(String code)
        {
            this.code = code;
        }

        @Override
        public Object doInBackground(Object[] objects)
        {
            // Both values are URI-encoded, so a space or an & in the code can't split the query.
            return HttpUtil.fetch("http://iptv.service.example:8888/android/login?code=" + Uri.encode(code) + "&mac=" + Uri.encode(AppState.macAddress));
        }

        @Override
        public void onPostExecute(Object obj)
        {
            // Null means the request itself failed (connection or HTTP error), which is reported
            // differently from a refusal.
            if (obj == null)
            {
                statusView.setText("The service can't be reached");
                return;
            }
            try
            {
                JSONObject answer = new JSONObject((String) obj);
                // Any status but "ok", including a missing one, is a refusal; the service's
                // message is shown, or a generic text when it sends none.
                if (!"ok".equals(answer.optString("status")))
                {
                    statusView.setText(answer.optString("message", "Login refused"));
                    return;
                }
                // hash is required and read first: getString throws when it is missing, so the
                // catch reports an unreadable answer before AppState or the saved code change.
                AppState.hash = answer.getString("hash");
                AppState.activeCode = code;
                AppState.expireDate = answer.optString("expire");
                AppState.statusMessage = answer.optString("message");
                // With the code saved, the next onCreate tries it automatically.
                AppState.prefsEditor.putString("active_code", code).commit();
                // Started only after hash is stored above, because every category request sends
                // it.
                new CategoriesTask().execute();
            } catch (Exception ex)
            {
                statusView.setText("The service's answer can't be read");
            }
        }
    }

    /**
     * The step after an accepted login: loads the live, movie and series categories, then opens the player.
     */
    public class CategoriesTask extends AsyncTask
    {
        @Override
        public Object doInBackground(Object[] objects)
        {
            // The three requests run one after another on the background thread; kinds 0, 1 and 2
            // tag live, movie and series entries.
            List<Category> live = loadCategories("live", 0);
            List<Category> movies = loadCategories("movie", 1);
            List<Category> series = loadCategories("serie", 2);
            // All or nothing: if any list fails, AppState keeps its previous lists and false is
            // returned.
            if ((live == null) || (movies == null) || (series == null))
            {
                return false;
            }
            AppState.categories = live;
            AppState.movies = movies;
            AppState.series = series;
            return true;
        }

        @Override
        public void onPostExecute(Object obj)
        {
            // On failure the activity stays open with its code field, so the user can press login
            // again.
            if (!(Boolean) obj)
            {
                statusView.setText("The lists can't be loaded");
                return;
            }
            // finish takes the login screen off the back stack, so going back from the player does
            // not return to it.
            startActivity(new Intent(LoginActivity.this, PlayerActivity.class));
            finish();
        }
    }

    /**
     * Fetches one section's categories as a JSON array of objects with id, nm and an optional
     * list, keeping the service's order. Any failure, including a failed fetch or a missing id or
     * nm, returns null rather than a partial list.
     */
    public static List<Category> loadCategories(String section, int kind)
    {
        try
        {
            JSONArray items = new JSONArray(HttpUtil.fetch("http://iptv.service.example:8888/android/" + section + "?action=categories&hash=" + AppState.hash));
            List<Category> categories = new ArrayList<>();
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject item = items.getJSONObject(i);
                Category category = new Category();
                category.id = item.getInt("id");
                category.name = item.getString("nm");
                category.kind = kind;
                // Sub-categories are optional; each gets the parent's kind but no sub-categories
                // of its own.
                JSONArray subList = item.optJSONArray("list");
                for (int j = 0; (subList != null) && (j < subList.length()); j++)
                {
                    Category subcat = new Category();
                    subcat.id = subList.getJSONObject(j).getInt("id");
                    subcat.name = subList.getJSONObject(j).getString("nm");
                    subcat.kind = kind;
                    category.subcategories.add(subcat);
                }
                categories.add(category);
            }
            return categories;
        } catch (Exception ex)
        {
            return null;
        }
    }
}
