/*
 * Mutable holder; subcategories and channels start empty so callers add without null checks, and
 * the tests treat lastEpgFetch as milliseconds.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A category, a sub-category or an Info entry; kind: 0 live, 1 movie, 2 series.
 */
public class Category
{
    public int id;
    public String name = "";
    public String value = "";
    public int kind;
    public List<Category> subcategories = new ArrayList<>();
    public List<Channel> channels = new ArrayList<>();
    public long lastEpgFetch;
}
