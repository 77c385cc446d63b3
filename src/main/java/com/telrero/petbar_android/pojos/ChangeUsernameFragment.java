/*
 * Runs a dialog for picking a new username through a UserNameView and submitting it with
 * ApiHandler and the given login token. The result goes back through onUpdate. It receives null
 * when the user cancels or submits the unchanged name, and the new name after the server accepts
 * it. On failure onUpdate is not called and the dialog stays open for another try. The master flag
 * only decides whether an extra explanatory text is shown.
 */
package com.telrero.petbar_android.pojos;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;

public class ChangeUsernameFragment extends DialogFragment {

    /**
     * All four values live only in fields set here, so the factory is the way to create a usable
     * instance; onUpdate in particular is dereferenced by both buttons.
     */
    public static ChangeUsernameFragment getNewInstance(String originalUsername, String loginToken, boolean isMaster, ResultCallback<String> onUpdate) {
        ChangeUsernameFragment newInstance = new ChangeUsernameFragment();
        newInstance.originalUsername = originalUsername;
        newInstance.loginToken = loginToken;
        newInstance.isMaster = isMaster;
        newInstance.onUpdate = onUpdate;
        return newInstance;
    }

    private String originalUsername, loginToken;
    private boolean isMaster;
    private Activity hostActivity;
    private ResultCallback<String> onUpdate;
    private ApiHandler apiHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        apiHandler = new ApiHandler(hostActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.modal_change_username_fragment, container, false);

        Button cancelButton = layout.findViewById(R.id.btn_cancel_change);
        Button changeButton = layout.findViewById(R.id.btn_change_change);
        UserNameView usernameView = layout.findViewById(R.id.txt_update_username);
        // The blurb in the layout is hidden for non-master users and stays visible only when
        // isMaster is true.
        if (!isMaster) {
            TextView masterBlurb = layout.findViewById(R.id.txt_change_master_username);
            masterBlurb.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(v -> {
            onUpdate.accept(null);
            dismiss();
        });
        changeButton.setOnClickListener(v -> {
            String newName = usernameView.getAvailableUserName();
            // A null or empty name from the view is treated as unavailable. The view's own API
            // error text is preferred when present, and the generic unavailable message is the
            // fallback.
            if (newName == null || newName.length() == 0) {
                String message = usernameView.getApiErrorMessage();
                if (message == null) {
                    LayoutHelper.showToastById(R.string.error_not_available_username, hostActivity);
                } else {
                    LayoutHelper.showToast(message, hostActivity);
                }
                return;
            }
            // Names shorter than 2 characters are refused, so a single character such as "a" is
            // rejected even if the view reported it as available.
            if (newName.length() < 2) {
                LayoutHelper.showToastById(R.string.error_username_too_short, hostActivity);
                return;
            }
            // Resubmitting the original name makes no network call: the caller gets null, exactly
            // as if the dialog were cancelled.
            if (newName.equals(originalUsername)) {
                onUpdate.accept(null);
                dismiss();
                return;
            }

            // The button is disabled during the request; the failure callback re-enables it, and
            // the success path dismisses.
            changeButton.setEnabled(false);
            apiHandler.changeUserName(hostActivity, loginToken, newName, () -> {
                LayoutHelper.showToastById(R.string.response_username_updated, hostActivity);
                onUpdate.accept(newName);
                dismiss();
            }, () -> {
                LayoutHelper.showToastById(R.string.error_attempt_to_change_username_failure, hostActivity);
                changeButton.setEnabled(true);
            });
        });

        return layout;
    }
}
