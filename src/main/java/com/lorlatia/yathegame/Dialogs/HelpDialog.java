/*
 * Shows fixed help text in the shared dialog_message layout, with a single button labelled close
 * that only dismisses the dialog. It takes no arguments and needs no listener.
 */
package com.lorlatia.yathegame.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorlatia.yathegame.R;

public class HelpDialog extends DialogFragment {

    public static HelpDialog newInstance() {
        return new HelpDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        ((TextView) view.findViewById(R.id.messageTitle)).setText(R.string.help_title);
        ((TextView) view.findViewById(R.id.messageText)).setText(R.string.help_text);
        // dialog_message is shared by several dialogs, so the title, text and button label must
        // all be set here.
        Button closeBtn = (Button) view.findViewById(R.id.messageBtn);
        closeBtn.setText(R.string.close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
