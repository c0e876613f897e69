/*
 * Shows Channel items as rows through CategoryAdapter.row, using the item_channel layout.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.syrerix.code.R;

import java.util.List;

/**
 * The rows of the channel list: the name and the current programme (a movie's genre).
 */
public class ChannelAdapter extends ArrayAdapter<Channel>
{
    public ChannelAdapter(Context context, List<Channel> items)
    {
        super(context, R.layout.item_channel, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        Channel item = getItem(position);
        // currentTitle fills the value view, so a channel with no title yet shows only its name
        // until it is filled and the row is rebound.
        return CategoryAdapter.row(R.layout.item_channel, view, parent, item.name, item.currentTitle);
    }
}
