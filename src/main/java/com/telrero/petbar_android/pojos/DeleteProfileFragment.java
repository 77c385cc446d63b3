/*
 * Runs a confirmation dialog that enables the profile request only after the user types a given
 * text exactly. The text is inserted into the blurb so the user knows what to type. On
 * confirmation, apiHandler.refreshProfile is called with the profile token, and its success
 * callback runs onDeletion and closes the dialog. onDismiss runs on every dismissal, including the
 * one after success.
 */
package com.telrero.petbar_android.pojos;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.ApiHandler;

public class DeleteProfileFragment extends DialogFragment {

    /**
     * Both Runnables are dereferenced later without null checks, so both must be supplied.
     * onDismiss runs on every close, even a plain cancel.
     */
    public static DeleteProfileFragment getNewInstance(String stringMeaningMasterEmailInPrimary, String profileToken,
                                                       Runnable onDeletion, Runnable onDismiss) {
        DeleteProfileFragment instance = new DeleteProfileFragment();
        instance.textToEnter = stringMeaningMasterEmailInPrimary;
        instance.profileToken = profileToken;
        instance.onDeletion = onDeletion;
        instance.onDismiss = onDismiss;
        return instance;
    }

    private Runnable onDeletion, onDismiss;
    private String textToEnter, profileToken;
    private Activity hostActivity;
    private ApiHandler apiHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        apiHandler = new ApiHandler(hostActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.modal_delete_profile_fragment, container, false);

        TextView blurbText = layout.findViewById(R.id.text_blurb);
        blurbText.setText(getResources().getString(R.string.text_deleting_profile_2, textToEnter));
        Button cancelButton = layout.findViewById(R.id.btn_cancel_delete);
        Button confirmButton = layout.findViewById(R.id.btn_confirm_delete);
        EditText textInput = layout.findViewById(R.id.text_input_required);

        cancelButton.setOnClickListener(v -> dismiss());
        confirmButton.setOnClickListener(v -> {
            // The comparison is exact and case-sensitive, with no trimming, so a trailing space or
            // different case shows the warning.
            if (textInput.getText().toString().equals(textToEnter) == false) {
                LayoutHelper.showToastById(R.string.warn_must_type_exact, hostActivity);
                return;
            }
            // The button stays disabled: refreshProfile gets only a success callback, so nothing
            // here re-enables it.
            confirmButton.setEnabled(false);
            apiHandler.refreshProfile(profileToken, () -> {
                // onDeletion runs before dismiss(), so the deletion callback comes before the
                // onDismiss callback triggered by closing.
                onDeletion.run();
                dismiss();
            });
        });

        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        onDismiss.run();
        super.onDismiss(dialog);
    }
}
