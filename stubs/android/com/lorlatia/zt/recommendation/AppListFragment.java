// Stand-in for the recommendation library's category screen: a back row, the category's name and its apps from the server.
package com.lorlatia.zt.recommendation;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorlatia.methods.HttpPostRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListFragment extends Fragment {
    private static final int TEXT = Color.rgb(33, 33, 33);
    private Recommend.BackListener backListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);
        root.addView(Recommend.Row(inflater.getContext(), "بازگشت", TEXT, 16, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null) backListener.onBack();
            }
        }));
        TextView title = Recommend.Row(inflater.getContext(), args.getString("name", ""), TEXT, 20, null);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);
        final TextView status = Recommend.Row(inflater.getContext(), "در حال دریافت…", Color.GRAY, 14, null);
        root.addView(status);
        ScrollView scroll = new ScrollView(inflater.getContext());
        final LinearLayout listHolder = new LinearLayout(inflater.getContext());
        listHolder.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listHolder);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                try {
                    JSONArray apps = new JSONObject(result).getJSONArray("apps");
                    for (int i = 0; i < apps.length(); i++) {
                        final JSONObject app = apps.getJSONObject(i);
                        final String link = app.getString("link");
                        listHolder.addView(Recommend.Row(listHolder.getContext(), app.getString("name"), TEXT, 16, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                            }
                        }));
                    }
                } catch (JSONException e) {
                    listHolder.removeAllViews();
                }
                status.setText("برنامه‌ای پیدا نشد");
                status.setVisibility(listHolder.getChildCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }).execute(Recommend.SERVER + Recommend.API, Recommend.Body() + "&category=" + args.getInt("category", 0));
        return root;
    }

    public void SetBackListener(Recommend.BackListener listener) {
        backListener = listener;
    }
}
