// Stand-in for the "other apps" recommendation library: asks its server for app categories and whether newer apps exist.
package com.lorlatia.zt.recommendation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lorlatia.methods.HttpPostRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Recommend {
    public static String SERVER = "http://localhost:8765/";

    static final String API = "app_upload/applications/recommend/api/apps.aspx";
    static String token = "";

    public static class AppCategory {
        private final int id;
        private final String name;

        public AppCategory(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public interface CheckDateListener {
        void onResult(boolean show);
    }

    public interface FetchAppResult {
        void onResult(int cat, List<AppCategory> list);
    }

    public interface BackListener {
        void onBack();
    }

    public interface ListClickListener {
        void onClick(int id, String name);
    }

    public void SetAppToken(String token) {
        Recommend.token = token;
    }

    public void CheckDate(Context context, final CheckDateListener listener) {
        final SharedPreferences prefs = Prefs(context);
        new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                boolean show;
                try {
                    String newest = new JSONObject(result).getString("newest");
                    prefs.edit().putString("newest", newest).apply();
                    String seen = prefs.getString("seen", null);
                    show = seen == null || newest.compareTo(seen) > 0;
                } catch (JSONException e) {
                    show = false;
                }
                listener.onResult(show);
            }
        }).execute(SERVER + API, Body());
    }

    public void FetchApps(Context context, final FetchAppResult listener) {
        new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                List<AppCategory> list = new ArrayList<>();
                int cat = 0;
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray array = object.getJSONArray("categories");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        list.add(new AppCategory(item.getInt("id"), item.getString("name")));
                    }
                    cat = object.getInt("category");
                } catch (JSONException e) {
                    list.clear();
                }
                listener.onResult(cat, list);
            }
        }).execute(SERVER + API, Body());
    }

    static String Body() {
        return "token=" + token;
    }

    static SharedPreferences Prefs(Context context) {
        return context.getSharedPreferences("recommend", Context.MODE_PRIVATE);
    }

    // A right-aligned row of Persian text for the fragments' lists.
    static TextView Row(Context context, String text, int color, float sizeSp, View.OnClickListener listener) {
        TextView row = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        row.setTextColor(color);
        row.setText(text);
        if (listener != null) row.setOnClickListener(listener);
        return row;
    }
}
