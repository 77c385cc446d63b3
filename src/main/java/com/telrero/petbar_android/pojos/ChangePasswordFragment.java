/*
 * Runs a dialog that collects the current password, a new password and its confirmation, and
 * checks them locally before asking ApiHandler to change the password. Each input has a single
 * guard, and the first failing one shows a toast, focuses the offending field and stops the click.
 * Only a request that passes every guard reaches the server. The caller's image view, passed
 * through getNewInstance, is hidden when the dialog closes by cancel or by success, so the
 * fragment should be built through that factory rather than the bare constructor.
 */
package com.telrero.petbar_android.pojos;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.ApiHandler;

public class ChangePasswordFragment extends DialogFragment {

    /**
     * Creating through this factory is what sets blindsImage; the click handlers dereference it,
     * so an instance made with the bare constructor has a null image at cancel or success time.
     */
    public static ChangePasswordFragment getNewInstance(ImageView blindsImage) {
        ChangePasswordFragment instance = new ChangePasswordFragment();
        instance.blindsImage = blindsImage;
        return instance;
    }

    private ImageView blindsImage;
    private Activity hostActivity;
    private ApiHandler apiHandler;

    /**
     * The host activity is captured once here and reused by the toasts and the API calls, so they
     * all share the activity that was attached at creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        apiHandler = new ApiHandler(hostActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.modal_password_fragment, container, false);

        Button cancelButton = layout.findViewById(R.id.btn_cancel_change);
        Button changeButton = layout.findViewById(R.id.btn_change_change);
        EditText currentPassInput = layout.findViewById(R.id.edt_input_current_password);
        EditText newPass = layout.findViewById(R.id.edt_input_new_password);
        EditText newPassConfirm = layout.findViewById(R.id.edt_input_confirm_password);

        cancelButton.setOnClickListener(v -> {
            blindsImage.setVisibility(View.GONE);
            dismiss();
        });
        // Guards run in field order: current password, then new password, then confirmation. For
        // example, a 9-character current password is reported even if the new one is also too
        // short.
        changeButton.setOnClickListener(v -> {
            String enteredCurrentPass = currentPassInput.getText().toString();
            String enteredNewPass = newPass.getText().toString();
            String enteredNewPassConfirm = newPassConfirm.getText().toString();

            // Each password needs at least 10 characters. The confirmation gets no length check of
            // its own because it must equal the new password, which has already passed this length
            // test.
            if (enteredCurrentPass.length() < 10) {
                LayoutHelper.showToastById(R.string.error_entry_pass, hostActivity);
                currentPassInput.requestFocus();
                return;
            }
            if (enteredNewPass.length() < 10) {
                LayoutHelper.showToastById(R.string.error_entry_pass, hostActivity);
                newPass.requestFocus();
                return;
            }
            if (enteredNewPassConfirm.equals(enteredNewPass) == false) {
                LayoutHelper.showToastById(R.string.error_entry_passmatch, hostActivity);
                newPassConfirm.requestFocus();
                return;
            }

            // The button stays disabled while the request is pending. Only the failure callback
            // re-enables it; the success path dismisses the dialog instead.
            changeButton.setEnabled(false);
            apiHandler.changePassword(hostActivity, enteredCurrentPass, enteredNewPass, () -> {
                LayoutHelper.showToastById(R.string.response_password_updated, hostActivity);
                blindsImage.setVisibility(View.GONE);
                dismiss();
            }, () -> {
                LayoutHelper.showToastById(R.string.error_attempt_to_change_password_failure, hostActivity);
                changeButton.setEnabled(true);
            });
        });

        return layout;
    }
}
