/*
 * Shows a dialog listing profiles the user can switch to, marking those not in the current chat
 * and highlighting the active one. newInstance packs the profile list, the chat-member list and
 * the current id into the fragment arguments as arrays, onCreate unpacks them into lists, and
 * onCreateView builds one row per profile. Tapping a row reports that profile through the switch
 * callback and dismisses the dialog; onDestroy then runs the dismiss callback.
 */
package com.telrero.petbar_android;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrero.petbar_android.chat.ChatUser;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.view.ProfileImageView;

import java.util.ArrayList;
import java.util.List;

public class ProfileSwitcherDialog extends DialogFragment
{
    private List<Profile> profiles = new ArrayList<>();
    private List<ChatUser> chatParticipants = new ArrayList<>();
    /**
     * Cached in onCreate and used to format the not-in-chat label while rows are built.
     */
    private Activity activity;

    /**
     * Set only by newInstance rather than stored in the arguments, so an instance created any
     * other way has no callbacks; both are null-checked before use.
     */
    private ResultCallback<Profile> switchListener;
    private Runnable dismissCallback;

    private int currentProfileId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // The arguments are expected to be present, as newInstance always sets them; the arrays
        // come back as Object[] and each element is cast back to its type.
        Bundle b = getArguments();

        Object[] serializable = (Object[]) b.getSerializable("PROFILES");
        if(serializable != null) {
            for (Object ser : serializable) {
                Profile p = (Profile) ser;
                profiles.add(p);
            }
        }

        Object[] serializable2 = (Object[]) b.getSerializable("CHAT_PEEPS");
        if(serializable2 != null)
        {
            for (Object ser: serializable2)
            {
                ChatUser u = (ChatUser) ser;
                chatParticipants.add(u);
            }
        }

        // Reads 0 if the key is absent.
        currentProfileId = b.getInt("CURRENT_ID");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.profile_switcher, container, false);
        LinearLayout slv = view.findViewById(R.id.layout_fragment_profile_switcher);

        for (final Profile profile: profiles) {
            ViewGroup listItem = (ViewGroup) inflater.inflate(R.layout.view_profile_list_item, view, false);

            ProfileImageView profImage = listItem.findViewById(R.id.prof_list_image);
            TextView profName = listItem.findViewById(R.id.prof_list_user_name);

            profImage.loadThumbnail(profile.getProfilePicture(), profile.getType());

            // with no participant list every profile counts as being in the chat
            boolean isInChat = true;

            // Membership is decided by comparing each participant's user id with the profile id.
            if(chatParticipants != null && chatParticipants.size() > 0)
            {
                isInChat = false;
                for (Object participant : chatParticipants)
                {
                    if(participant instanceof ChatUser && ((ChatUser) participant).getUserId() == profile.getId())
                    {
                        isInChat = true;
                        break;
                    }
                }
            }

            if (isInChat) {
                profName.setText(profile.getProfileName());
            } else {
                // The not-in-chat string is formatted with the profile name, so the row still
                // names the profile.
                profName.setText(activity.getResources().getString(R.string.text_not_in_chat, profile.getProfileName()));
            }
            // The active profile gets a pink background with white text; every other row keeps its
            // default background and uses charcoal text.
            if (profile.getId() == currentProfileId) {
                listItem.setBackgroundColor(getActivity().getResources().getColor(R.color.PetPinkDefault));
                profName.setTextColor(getActivity().getResources().getColor(R.color.White));
            } else {
                profName.setTextColor(getActivity().getResources().getColor(R.color.Charcoal));
            }

            // The listener runs before dismiss, so it receives the choice while the dialog is
            // still showing.
            listItem.setOnClickListener((View v) -> {
                if (switchListener != null) {
                    switchListener.accept(profile);
                }
                dismiss();
            });

            slv.addView(listItem);
        }


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destruction of the fragment, whether it came from a row tap or any other
        // dismissal.
        if (dismissCallback != null) {
            dismissCallback.run();
        }
    }

    public static ProfileSwitcherDialog newInstance(List<Profile> profiles, List<ChatUser> chatParticipants, int currentProfileId, ResultCallback<Profile> switchListener, Runnable dismissCallback)
    {
        ProfileSwitcherDialog f = new ProfileSwitcherDialog();

        Bundle ab = new Bundle();
        // The lists become arrays because an Object array can be stored as a Serializable; its
        // elements must themselves be serializable when the Bundle is saved.
        ab.putSerializable("PROFILES", profiles.toArray());
        ab.putSerializable("CHAT_PEEPS", chatParticipants.toArray());
        ab.putInt("CURRENT_ID", currentProfileId);
        f.setArguments(ab);

        f.switchListener = switchListener;
        f.dismissCallback = dismissCallback;

        return f;
    }
}
