/*
 * Shows the registration price from default shared preferences before payment. The price goes
 * through Methods.ReplaceNumber, while the currency is used as stored. Continue closes this dialog
 * and calls MainActivity.OpenRegisterDialog, so the host must be a MainActivity.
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

public class PreRegisterDialog extends DialogFragment {

    public static PreRegisterDialog newInstance() {
        return new PreRegisterDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        // Missing price or currency keys fall back to empty strings, so the message still renders,
        // with those parts blank.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ((TextView) view.findViewById(R.id.messageTitle)).setText(R.string.register_gold);
        ((TextView) view.findViewById(R.id.messageText)).setText(getString(R.string.price_desc,
                new Methods().ReplaceNumber(prefs.getString("price", "")), prefs.getString("currency", "")));
        Button continueBtn = (Button) view.findViewById(R.id.messageBtn);
        continueBtn.setText(R.string.continue_pay);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ((MainActivity) getActivity()).OpenRegisterDialog();
            }
        });
        return view;
    }
}
