/*
 * A reusable confirm dialog whose title, texts, button labels, icon text and background resources
 * all arrive through fragment arguments. The framework restores those arguments with the fragment.
 * The accept button is always shown, while the second description and the reject button are hidden
 * when their string is empty. Either button dismisses the dialog first and then calls onAccept or
 * onReject on the listener set through SetListener.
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

public class ConsentIconDialog extends DialogFragment {
    private OnSetClickListener listener;

    public interface OnSetClickListener {
        void onAccept();

        void onReject();
    }

    /**
     * Short form that passes an empty desc2, so onCreateView hides the second description.
     */
    public static ConsentIconDialog newInstance(String title, String desc, String accept, String reject, String icon, int circleRes, int btnRes) {
        return newInstance(title, desc, "", accept, reject, icon, circleRes, btnRes);
    }

    /**
     * Values go into the arguments Bundle rather than fields, so they survive fragment recreation.
     * Every string must be non-null, because onCreateView calls equals on desc2 and reject.
     * Passing an empty reject gives a dialog with only an accept button.
     */
    public static ConsentIconDialog newInstance(String title, String desc1, String desc2, String accept, String reject, String icon, int circleRes, int btnRes) {
        ConsentIconDialog dialog = new ConsentIconDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("desc1", desc1);
        args.putString("desc2", desc2);
        args.putString("accept", accept);
        args.putString("reject", reject);
        args.putString("icon", icon);
        args.putInt("circleRes", circleRes);
        args.putInt("btnRes", btnRes);
        dialog.setArguments(args);
        return dialog;
    }

    public void SetListener(OnSetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_consent_icon, container, false);
        Bundle args = getArguments();
        TextView icon = (TextView) view.findViewById(R.id.consentIcon);
        icon.setText(args.getString("icon"));
        icon.setBackgroundResource(args.getInt("circleRes"));
        ((TextView) view.findViewById(R.id.consentTitle)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.consentDesc)).setText(args.getString("desc1"));
        TextView desc2 = (TextView) view.findViewById(R.id.consentDesc2);
        // An empty desc2 sets the view to GONE, so it takes up no layout space.
        if (args.getString("desc2").equals("")) desc2.setVisibility(View.GONE);
        else desc2.setText(args.getString("desc2"));

        Button acceptBtn = (Button) view.findViewById(R.id.consentAccept);
        acceptBtn.setText(args.getString("accept"));
        acceptBtn.setBackgroundResource(args.getInt("btnRes"));
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onAccept();
            }
        });
        Button rejectBtn = (Button) view.findViewById(R.id.consentReject);
        // An empty reject label sets the button to GONE, making the dialog accept-only. Its click
        // handler is still attached but cannot be reached while the button is hidden.
        if (args.getString("reject").equals("")) rejectBtn.setVisibility(View.GONE);
        else rejectBtn.setText(args.getString("reject"));
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onReject();
            }
        });
        return view;
    }
}
