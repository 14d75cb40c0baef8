/*
 * Shows the terms text in the shared message layout with a single accept button. Tapping it
 * dismisses the dialog and calls onAccept on the listener set through SetListener. SetListener
 * must be called before the button can be tapped, because the handler calls the listener directly.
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

public class TermsDialog extends DialogFragment {
    private OnSetClickListener listener;

    public interface OnSetClickListener {
        void onAccept();
    }

    public static TermsDialog newInstance() {
        return new TermsDialog();
    }

    public void SetListener(OnSetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        ((TextView) view.findViewById(R.id.messageTitle)).setText(R.string.terms_title);
        ((TextView) view.findViewById(R.id.messageText)).setText(R.string.terms_text);
        Button acceptBtn = (Button) view.findViewById(R.id.messageBtn);
        acceptBtn.setText(R.string.accept);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs before the callback, so the dialog is already closing when onAccept
                // runs.
                dismiss();
                listener.onAccept();
            }
        });
        return view;
    }
}
