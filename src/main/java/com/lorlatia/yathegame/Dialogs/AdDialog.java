/*
 * Shows an ad view inside a dialog. When the close button is tapped, the dialog dismisses itself
 * and then calls onAccept. SetListener must be called before the user can tap close, because the
 * click handler calls the listener directly.
 */
package com.lorlatia.yathegame.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlatia.yathegame.R;
import com.webmarketer.publisher.Advertise;

public class AdDialog extends DialogFragment {
    private OnSetClickListener listener;

    public interface OnSetClickListener {
        void onAccept();
    }

    public static AdDialog newInstance() {
        return new AdDialog();
    }

    public void SetListener(OnSetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ad, container, false);
        ((Advertise) view.findViewById(R.id.adView)).initialize(getActivity(), "YOUR_AD_APP_ID");
        view.findViewById(R.id.adClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The callback runs after dismiss, so the caller learns of the close only once the
                // dialog is already going away.
                listener.onAccept();
            }
        });
        return view;
    }
}
