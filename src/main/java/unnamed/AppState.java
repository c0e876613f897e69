/*
 * Static fields shared by LoginActivity, the player and the tests. LoginActivity fills the login
 * fields and the three lists, and the lists start empty so they can be read before any login.
 * Values last as long as the process, so every screen sees the others' changes.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the activities: the login's answers, the category lists and the selection.
 */
public class AppState
{
    public static List<Category> categories = new ArrayList<>();
    public static List<Category> movies = new ArrayList<>();
    public static List<Category> series = new ArrayList<>();
    public static List<Category> infoItems = new ArrayList<>();

    public static Category selectedCategory;
    public static Category selectedSubcat;

    public static String hash = "";
    public static String activeCode = "";
    public static String macAddress = "";
    public static String expireDate = "";
    public static String statusMessage = "";

    /**
     * Null until LoginActivity.onCreate sets it, so any code that uses it must run after that.
     */
    public static SharedPreferences.Editor prefsEditor;

    public static int screenWidth;
    public static int screenHeight;
}
