/*
 * Shows Category items as rows of name and value. row is the shared binder that ChannelAdapter
 * reuses with its own layout, so both layouts need an item_name and an item_value view.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrerix.code.R;

import java.util.List;

/**
 * The rows of the category, sub-category and Info lists: an image, the name and the value where there is one.
 */
public class CategoryAdapter extends ArrayAdapter<Category>
{
    public CategoryAdapter(Context context, List<Category> items)
    {
        super(context, R.layout.item_category, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        Category item = getItem(position);
        // The value is empty for ordinary categories, so their rows show only the name.
        return row(R.layout.item_category, view, parent, item.name, item.value);
    }

    /**
     * Inflates a row only when no view is recycled, then rebinds both texts every time. The value
     * view is hidden for a null or empty value and shown again otherwise, so a recycled row never
     * keeps a stale visibility.
     */
    static View row(int layout, View view, ViewGroup parent, String name, String value)
    {
        if (view == null)
        {
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        ((TextView) view.findViewById(R.id.item_name)).setText(name);
        TextView valueView = view.findViewById(R.id.item_value);
        valueView.setText(value);
        valueView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        return view;
    }
}
