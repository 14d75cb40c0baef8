/*
 * Shows the extension price and current expiry date before payment. Price, currency and the
 * noadsexpire date are read from default shared preferences. The date is turned into an
 * Iranian-calendar short string with CalendarTool, and all three fill extend_desc. Continue closes
 * the dialog and asks MainActivity to open the extend dialog with the same type.
 */
package com.lorlatia.yathegame.Dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorlatia.methods.Methods;
import com.lorlatia.yathegame.MainActivity;
import com.lorlatia.yathegame.R;
import com.spournasseh.calendartool.CalendarTool;

import java.util.Calendar;
import java.util.Date;

public class PreExtendDialog extends DialogFragment {

    public static PreExtendDialog newInstance(int type) {
        PreExtendDialog dialog = new PreExtendDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        Methods methods = new Methods();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String until = "";
        Date dateObject = methods.StringDateToDate(prefs.getString("noadsexpire", ""), "MM/dd/yyyy HH:mm:ss a");
        // A null date leaves until empty, so the message is still built, just without an expiry
        // date.
        if (dateObject != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateObject);
            CalendarTool tool = new CalendarTool();
            // Calendar.MONTH counts from 0, hence the +1. A stored date in March gives 2 from
            // Calendar and 3 for CalendarTool.
            tool.setGregorianDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            until = tool.getIranianStringShort();
        }
        ((TextView) view.findViewById(R.id.messageTitle)).setText(R.string.extend);
        ((TextView) view.findViewById(R.id.messageText)).setText(methods.ReplaceNumber(getString(R.string.extend_desc,
                prefs.getString("price", ""), prefs.getString("currency", ""), until)));
        Button continueBtn = (Button) view.findViewById(R.id.messageBtn);
        continueBtn.setText(R.string.continue_pay);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type given to newInstance is passed on unchanged to the extend dialog.
                dismiss();
                ((MainActivity) getActivity()).OpenExtendDialog(getArguments().getInt("type"));
            }
        });
        return view;
    }
}
