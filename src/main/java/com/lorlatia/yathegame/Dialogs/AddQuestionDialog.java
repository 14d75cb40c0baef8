/*
 * Collects two choices for a new question and checks that neither is empty after trimming. It then
 * hands them to MainActivity.AddQuestionRequest. On a true result it closes and calls onAccept; on
 * false it stays open with an error toast, so the user can try again. The host must be a
 * MainActivity, and the listener must be set before a send can succeed.
 */
package com.lorlatia.yathegame.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lorlatia.yathegame.MainActivity;
import com.lorlatia.yathegame.R;

public class AddQuestionDialog extends DialogFragment {
    private OnSetClickListener listener;

    public interface OnSetClickListener {
        void onAccept();
    }

    public static AddQuestionDialog newInstance() {
        return new AddQuestionDialog();
    }

    public void SetListener(OnSetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_question, container, false);
        final EditText choice1Input = (EditText) view.findViewById(R.id.addChoice1);
        final EditText choice2Input = (EditText) view.findViewById(R.id.addChoice2);
        view.findViewById(R.id.addSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming comes before the check, so an entry made only of spaces counts as empty
                // and is rejected.
                String choice1 = choice1Input.getText().toString().trim();
                String choice2 = choice2Input.getText().toString().trim();
                if (choice1.equals("") || choice2.equals("")) {
                    Toast.makeText(getActivity(), R.string.fill_fields, Toast.LENGTH_LONG).show();
                    return;
                }
                ((MainActivity) getActivity()).AddQuestionRequest(choice1, choice2, new MainActivity.ResultListener() {
                    @Override
                    public void onResult(boolean okay) {
                        // Only success dismisses the dialog. A false result leaves both typed
                        // choices in place for another attempt.
                        if (okay) {
                            dismiss();
                            listener.onAccept();
                        } else {
                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        return view;
    }
}
