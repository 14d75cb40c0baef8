/*
 * Shows the payment text. When pay is tapped, it opens the extension payment page through an
 * ACTION_VIEW intent and then dismisses. The URL is built from the register_domain string, the
 * type given to newInstance, the ud held in ApplicationData and the app_id string.
 */
package com.lorlatia.yathegame.Dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorlatia.yathegame.ApplicationData;
import com.lorlatia.yathegame.R;

public class ExtendDialog extends DialogFragment {

    public static ExtendDialog newInstance(int type) {
        ExtendDialog dialog = new ExtendDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        ((TextView) view.findViewById(R.id.messageTitle)).setText(R.string.extend);
        ((TextView) view.findViewById(R.id.messageText)).setText(R.string.pay_desc);
        Button payBtn = (Button) view.findViewById(R.id.messageBtn);
        payBtn.setText(R.string.pay);
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ud is read when the button is tapped, not when the dialog is built, so the
                // current ApplicationData value is sent.
                String ud = ((ApplicationData) getActivity().getApplication()).ud;
                // The values are joined without URL encoding, so type, ud and app_id must already
                // be URL-safe. For example, type 2 with ud abc yields
                // ...act=extend&type=2&ud=abc&token= followed by the app_id string.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.register_domain)
                        + "app_upload/applications/appintro/payment.aspx?act=extend&type=" + getArguments().getInt("type")
                        + "&ud=" + ud + "&token=" + getString(R.string.app_id))));
                dismiss();
            }
        });
        return view;
    }
}
