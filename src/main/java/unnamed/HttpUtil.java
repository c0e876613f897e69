/*
 * Blocking GET used by the background tasks and loadCategories; every failure becomes null, so
 * callers need to check only for null.
 */
package unnamed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP for the tasks.
 */
public class HttpUtil
{
    /**
     * GETs the url; returns the body, or null when the request fails.
     */
    public static String fetch(String url)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read wait at most 10 s, so an unreachable host or a stalled
            // answer ends in null instead of hanging the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream())
            {
                // The body is always decoded as UTF-8, whatever charset the response declares; an
                // HTTP error status makes getInputStream throw, so it also returns null.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally
            {
                // Runs after the stream is closed, whether reading succeeded or not.
                connection.disconnect();
            }
        } catch (Exception e)
        {
            return null;
        }
    }
}
