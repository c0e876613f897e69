/*
 * Mutable holder for one channel-list entry; the tests compare currentStart and currentEnd with
 * the current epoch second, so those times are in seconds.
 */
package unnamed;

/**
 * A live channel, a movie or a series; the tasks fill its programme or its details.
 */
public class Channel
{
    public int id;
    public String name = "";
    public int kind;

    public String date = "";
    public String year = "";
    public String genre = "";
    public String cast = "";

    public String currentTitle = "";
    public long currentStart;
    public long currentEnd;
    public String nextTitle = "";
    public long nextStart;
}
