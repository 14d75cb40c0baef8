/*
 * Binds panel items into RecyclerView rows and reports taps through OnPanelClickListener with the
 * item's id. Each row shows an icon, a title and a dot. The dot is visible only for the item with
 * id 13, and only while the host MainActivity's showDot flag is set. Because binding casts the
 * stored context to MainActivity, the context passed in must be a MainActivity.
 */
package com.lorlatia.yathegame.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlatia.yathegame.Classes;
import com.lorlatia.yathegame.MainActivity;
import com.lorlatia.yathegame.R;

import java.util.List;

public class PanelAdapter extends RecyclerView.Adapter<PanelAdapter.ViewHolder> {
    private Context context;
    private List<Classes.PanelItem> items;
    private OnPanelClickListener listener;

    public interface OnPanelClickListener {
        void onItemClick(int id);
    }

    public PanelAdapter(Context context, List<Classes.PanelItem> items, OnPanelClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.panel_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Classes.PanelItem item = items.get(position);
        // getIcon returns an int, so this calls the string-resource overload of setText. The
        // stored icon value must therefore be a valid string resource ID.
        holder.icon.setText(item.getIcon());
        holder.title.setText(item.getTitle());
        // Visibility is set in both branches because holders are recycled. Without the GONE
        // branch, a dot shown for id 13 would stay on whichever row later reuses that holder.
        if (item.getId() == 13 && ((MainActivity) context).showDot)
            holder.dot.setVisibility(View.VISIBLE);
        else
            holder.dot.setVisibility(View.GONE);
        // A fresh listener is attached on every bind. The click then reports the id of the item
        // bound now, not one from an earlier binding of this holder.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three TextViews once per inflated row, so each bind can reuse them without
     * calling findViewById again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView icon, title, dot;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (TextView) itemView.findViewById(R.id.panelIcon);
            title = (TextView) itemView.findViewById(R.id.panelTitle);
            dot = (TextView) itemView.findViewById(R.id.panelDot);
        }
    }
}
