/*
 * Fluent image request: with creates it, load and thumbnail set its URL and an optional thumbnail
 * request, and into starts it. Decoding runs on a shared two-thread pool, and results go back
 * through the view's post. The view's tag holds the newest request, so a late result from an older
 * request for the same view is dropped. The thumbnail is decoded and shown first, then the main
 * image replaces it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image over HTTP in the background and sets it on an ImageView;
 * the thumbnail shows until, or instead of, the main image.
 */
public class ImageLoader
{
    /**
     * Shared by all requests, so at most two images download at once and the rest wait in the
     * queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private String url;
    private ImageLoader thumbnail;

    public static ImageLoader with(Context context)
    {
        return new ImageLoader();
    }

    public ImageLoader load(String url)
    {
        this.url = url;
        return this;
    }

    public ImageLoader thumbnail(ImageLoader request)
    {
        thumbnail = request;
        return this;
    }

    public void into(ImageView view)
    {
        // the newest request for a view wins
        view.setTag(this);
        // Cleared at once, so a recycled view doesn't keep showing the previous item's image while
        // loading.
        view.setImageDrawable(null);
        executor.execute(() ->
        {
            // Both decodes run in sequence on one pool thread, so the thumbnail is posted before
            // the main image, and a failed main decode leaves the thumbnail showing; only the
            // thumbnail's url is used.
            if (thumbnail != null)
            {
                show(view, decode(thumbnail.url));
            }
            show(view, decode(url));
        });
    }

    private void show(ImageView view, Bitmap bitmap)
    {
        if (bitmap != null)
        {
            view.post(() ->
            {
                // Checked on the main thread when the bitmap is applied: if into ran on this view
                // with a newer request meanwhile, this bitmap is discarded.
                if (view.getTag() == this)
                {
                    view.setImageBitmap(bitmap);
                }
            });
        }
    }

    private static Bitmap decode(String url)
    {
        try
        {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream())
            {
                // decodeStream returns null for data it can't decode, and show then leaves the
                // view unchanged.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e)
        {
            return null;
        }
    }
}
