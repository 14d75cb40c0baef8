/*
 * Shows the register_gold title with expire_desc filled in from the days count given to
 * newInstance. The count goes through Methods.ReplaceNumber before it is placed in the text. The
 * extend button closes the dialog and calls MainActivity.MainMenuClick(7), so the host must be a
 * MainActivity.
 */
package com.lorlatia.yathegame.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorlatia.methods.Methods;
import com.lorlatia.yathegame.MainActivity;
import com.lorlatia.yathegame.R;

public class ExpireDialog extends DialogFragment {

    /**
     * days is stored in the arguments Bundle, so it is still available if the fragment is
     * recreated.
     */
    public static ExpireDialog newInstance(int days) {
        ExpireDialog dialog = new ExpireDialog();
        Bundle args = new Bundle();
        args.putInt("days", days);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        ((TextView) view.findViewById(R.id.messageTitle)).setText(R.string.register_gold);
        ((TextView) view.findViewById(R.id.messageText)).setText(getString(R.string.expire_desc,
                new Methods().ReplaceNumber(String.valueOf(getArguments().getInt("days")))));
        Button extendBtn = (Button) view.findViewById(R.id.messageBtn);
        extendBtn.setText(R.string.extend);
        extendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ((MainActivity) getActivity()).MainMenuClick(7);
            }
        });
        return view;
    }
}
