/*
 * Feeds option items to an AdapterView. Each row is inflated from the option_item layout and shows
 * the item's title. The item's own ID, not its list position, is given as the row ID.
 */
package com.lorlatia.yathegame.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlatia.yathegame.Classes;
import com.lorlatia.yathegame.R;

import java.util.List;

public class OptionsMenuAdapter extends BaseAdapter {
    private Context context;
    private List<Classes.OptionItem> items;

    public OptionsMenuAdapter(Context context, List<Classes.OptionItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the option's own ID instead of the position, so an item click listener that
        // receives an id gets the option's ID.
        return items.get(position).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and the layout is inflated only when convertView is null. The
        // title is still set on every call, because a reused row holds an earlier item's text.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.option_item, parent, false);
        ((TextView) convertView.findViewById(R.id.optionTitle)).setText(items.get(position).getTitle());
        return convertView;
    }
}
