// Stand-in for the recommendation library's home screen: a back row and the list of app categories.
package com.lorlatia.zt.recommendation;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AppHomeFragment extends Fragment {
    private Recommend.BackListener backListener;
    private Recommend.ListClickListener clickListener;
    private LinearLayout listHolder;
    private TextView dot;
    private int textColor;
    private int cat;
    private List<Recommend.AppCategory> list = new ArrayList<>();
    private boolean showDot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        new Recommend().SetAppToken(args.getString("token"));
        boolean negate = args.getBoolean("negate", false);
        textColor = negate ? Color.WHITE : Color.rgb(33, 33, 33);

        SharedPreferences prefs = Recommend.Prefs(inflater.getContext());
        String newest = prefs.getString("newest", null);
        if (newest != null) prefs.edit().putString("seen", newest).apply();

        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(negate ? Color.rgb(33, 33, 33) : Color.WHITE);
        root.setAlpha(args.getFloat("alpha", 1f));
        root.setClickable(true);
        root.addView(Recommend.Row(inflater.getContext(), "بازگشت", textColor, 16, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null) backListener.onBack();
            }
        }));
        dot = Recommend.Row(inflater.getContext(), "● جدید", Color.rgb(229, 57, 53), 12, null);
        root.addView(dot);
        ScrollView scroll = new ScrollView(inflater.getContext());
        listHolder = new LinearLayout(inflater.getContext());
        listHolder.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listHolder);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Fill();
        return root;
    }

    public void SetData(int cat, List<Recommend.AppCategory> list, boolean showDot) {
        this.cat = cat;
        this.list = list;
        this.showDot = showDot;
        if (listHolder != null) Fill();
    }

    public void SetBackListener(Recommend.BackListener listener) {
        backListener = listener;
    }

    public void SetClickListener(Recommend.ListClickListener listener) {
        clickListener = listener;
    }

    private void Fill() {
        dot.setVisibility(showDot ? View.VISIBLE : View.GONE);
        listHolder.removeAllViews();
        for (final Recommend.AppCategory category : list) {
            TextView row = Recommend.Row(listHolder.getContext(), category.getName(), textColor, 16, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onClick(category.getId(), category.getName());
                }
            });
            // The game's own category is shown in bold.
            if (category.getId() == cat) row.setTypeface(Typeface.DEFAULT_BOLD);
            listHolder.addView(row);
        }
    }
}
