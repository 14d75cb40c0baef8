/*
 * Lets the user report a question by picking a reason and optionally adding text, then sends it
 * through MainActivity.Report. Reasons come from ApplicationData.reportReasons. reportShowType
 * picks the widget: 0 fills a spinner, and any other value builds one radio button per reason. The
 * chosen reason id must be positive before anything is sent. When Report calls back, the dialog
 * shows thanks and closes.
 */
package com.lorlatia.yathegame.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorlatia.yathegame.ApplicationData;
import com.lorlatia.yathegame.Classes;
import com.lorlatia.yathegame.MainActivity;
import com.lorlatia.yathegame.R;

import java.util.ArrayList;
import java.util.List;

public class ReportDialog extends DialogFragment {

    /**
     * The question id is kept in the arguments Bundle and read again when Report is called.
     */
    public static ReportDialog newInstance(int questionId) {
        ReportDialog dialog = new ReportDialog();
        Bundle args = new Bundle();
        args.putInt("questionId", questionId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_report, container, false);
        final ApplicationData applicationData = (ApplicationData) getActivity().getApplication();
        final Spinner reasonSpinner = (Spinner) view.findViewById(R.id.reportSpinner);
        final RadioGroup reasonGroup = (RadioGroup) view.findViewById(R.id.reportRadio);
        final EditText descInput = (EditText) view.findViewById(R.id.reportDesc);

        // Only one of the two widgets stays visible. The click handler checks the same
        // reportShowType, so the id is always read from the widget the user can see.
        if (applicationData.reportShowType == 0) {
            reasonGroup.setVisibility(View.GONE);
            List<String> texts = new ArrayList<>();
            for (Classes.ReportReason reason : applicationData.reportReasons) texts.add(reason.getText());
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, texts);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            reasonSpinner.setAdapter(adapter);
        } else {
            reasonSpinner.setVisibility(View.GONE);
            for (Classes.ReportReason reason : applicationData.reportReasons) {
                RadioButton radioButton = new RadioButton(getActivity());
                // Each radio button's view ID is the reason id, so getCheckedRadioButtonId returns
                // the reason id directly. With nothing checked it returns -1, which the check
                // below rejects.
                radioButton.setId(reason.getId());
                radioButton.setText(reason.getText());
                reasonGroup.addView(radioButton);
            }
        }

        view.findViewById(R.id.reportSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int reasonId;
                // The spinner position indexes straight into reportReasons, because the adapter's
                // texts were added in list order.
                if (applicationData.reportShowType == 0)
                    reasonId = applicationData.reportReasons.get(reasonSpinner.getSelectedItemPosition()).getId();
                else
                    reasonId = reasonGroup.getCheckedRadioButtonId();
                // Rejects both an unchecked radio group (-1) and any reason whose id is 0 or
                // below, for example a spinner entry with id 0.
                if (reasonId <= 0) {
                    Toast.makeText(getActivity(), R.string.report_choose, Toast.LENGTH_LONG).show();
                    return;
                }
                ((MainActivity) getActivity()).Report(getArguments().getInt("questionId"), reasonId, descInput.getText().toString(), new MainActivity.ResultListener() {
                    @Override
                    public void onResult(boolean okay) {
                        // The callback does not look at okay: the thanks toast and the dismiss
                        // happen for either result.
                        Toast.makeText(getActivity(), R.string.report_thanks, Toast.LENGTH_LONG).show();
                        dismiss();
                    }
                });
            }
        });
        return view;
    }
}
