/*
 * Feeds one RecyclerView with several kinds of people lists, chosen by listType: chat members
 * split from the user's own profiles, selectable profiles, friends plus search results, and
 * suggested profiles plus phone contacts to invite. Three shared lists hold the data, and each
 * list type reads them differently. getItemCount, getItemViewType and onBindViewHolder must agree
 * on the same row layout, where a heading row comes before each non-empty section. Data arrives
 * through reloadMembers, filterByName, replaceItems or the background contact load started by
 * requestContacts. Row holders connect taps to navigation through the FragmentNavigator host and
 * to follow, chat, leave and invite actions through the app state.
 */
package com.telrero.petbar_android.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.chat.ChatListItem;
import com.telrero.petbar_android.chat.ChatUser;
import com.telrero.petbar_android.contracts.AppStateProvider;
import com.telrero.petbar_android.contracts.FragmentNavigator;
import com.telrero.petbar_android.fragments.ChatDetailFragment;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;
import com.telrero.petbar_android.permissions.FragmentPermissionListener;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;
import com.telrero.petbar_android.view.ProfileImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Any listType other than 3 to 7 is handled as an error in getItemViewType and getItemCount, which
 * closes the host activity through showError.
 */
public class ChatMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Base items for the list: the chat members after reloadMembers, the unfiltered entries that
     * filterByName searches, or the suggested profiles that form the first section of type 7.
     */
    private List<Object> sourceItems;
    /**
     * Items shown in the first section: members that are not own profiles in type 3, filtered or
     * wrapped entries in type 5, the friends-of section in type 6, and the loaded phone contacts
     * in type 7.
     */
    private List<Object> displayItems;
    /**
     * Second-section items: the chat members that match one of ApiHandler.getProfiles() in type 3,
     * and the search results in type 6, which replaceItems overwrites.
     */
    private List<Object> profileItems;
    /**
     * Created once from the app state's activity and handed out through getLayoutManager to the
     * owning RecyclerView.
     */
    private LinearLayoutManager layoutManager;
    private FragmentNavigator host;
    /**
     * Source of the app state: chat members, the activity, and the follow, chat and leave-chat
     * calls.
     */
    AppStateProvider presenter;
    /**
     * Chat whose members are shown; it is passed to leaveChat when an own profile leaves.
     */
    int chatId;
    /**
     * Set through setSelectable; the per-row selection in type 5 is kept on each
     * SelectableProfile, not here.
     */
    public boolean selectable = false;
    // 3: chat members, 4: plain list, 5: selectable profiles,
    // 6: friends and search results, 7: suggested profiles and phone contacts
    private int listType;

    /**
     * All three lists start empty, so getItemCount is 0 for every valid type until data is loaded.
     */
    public ChatMemberAdapter(FragmentNavigator host, AppStateProvider presenter, int chatId, int listType){
        this.host = host;
        this.presenter = presenter;
        this.listType = listType;
        layoutManager = new LinearLayoutManager(presenter.getAppState().activity);
        this.chatId = chatId;
        sourceItems = new ArrayList<>();
        displayItems = new ArrayList<>();
        profileItems = new ArrayList<>();
    }

    /**
     * Empties all three lists without calling notifyDataSetChanged, so the caller has to refresh
     * the adapter for the change to show.
     */
    public void clearAll(){
        sourceItems.clear();
        displayItems.clear();
        profileItems.clear();
    }

    /**
     * Rebuilds the type 3 sections from the app state's chat members. Members whose user id
     * matches none of ApiHandler.getProfiles() go to displayItems. Each of those profiles that
     * matches some member goes to profileItems once, because of the break. For example, members 4,
     * 7 and 9 with profiles 7 and 12 give displayItems with 4 and 9 and profileItems with 7.
     */
    public void reloadMembers(){
        sourceItems.clear();
        sourceItems.addAll(presenter.getAppState().getChatMembers());
        displayItems.clear();
        profileItems.clear();
        List<Profile> profiles = ApiHandler.getProfiles();
        // Every source item is read as a ChatUser here. The labelled continue moves on to the next
        // member as soon as one profile matches.
        testMember:for (ChatUser chatUser: (List<ChatUser>)(Object) sourceItems) {
            for (Profile profile : profiles) {
                if (profile.getId() == chatUser.getUserId()) {
                    continue testMember;
                }
            }
            displayItems.add(chatUser);
        }
        for(Profile profile: profiles){
            for(Object obj: sourceItems){
                if(obj instanceof ChatUser && ((ChatUser)obj).getUserId() == profile.getId()){
                    profileItems.add(profile);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public LinearLayoutManager getLayoutManager(){
        return layoutManager;
    }

    /**
     * Maps a list type to one of the lists: profileItems for 3 and 6, displayItems for 5 and 7,
     * and null for 4 or any other value. requestContacts uses type 7 to reach the contact list,
     * and replaceItems uses type 6 to reach the search results.
     */
    public List<Object> getDisplayList(int listType){
        switch (listType) {
            case 3:
            case 6:
                return profileItems;
            case 5:
            case 7:
                return displayItems;
        }
        return null;
    }

    /**
     * Changes how the same lists are read. No notify call happens here, so the caller has to
     * refresh the adapter.
     */
    public void setListType(int listType){
        this.listType = listType;
    }

    /**
     * Logs the message, shows the generic error toast and finishes the host activity, so an
     * invalid list or view type ends the screen instead of drawing a broken list.
     */
    private void showError(String errorMessage){
        Logger.logWithPriority(6, "ChatMemberRecyclerAdapter", errorMessage);
        LayoutHelper.showToastById(R.string.error_generic, host.getHostActivity());
        host.getHostActivity().finish();
    }

    /**
     * Returns sourceItems for types 4 to 7 and displayItems for type 3, where the members that are
     * not own profiles form the base list; other types give null.
     */
    public List<Object> getSourceList(int listType){
        switch (listType) {
            case 4:
            case 5:
            case 6:
            case 7:
                return sourceItems;
            case 3:
                return displayItems;
        }
        return null;
    }

    public void setSelectable(boolean value){
        selectable = value;
    }

    /**
     * Rebuilds displayItems from sourceItems by case-insensitive name prefix. An empty term copies
     * every item; in type 5 it wraps each item that is not already a SelectableProfile in a new,
     * unselected SelectableProfile. A non-empty term keeps only Profile and SelectableProfile
     * items whose lowercased name starts with the term, and drops other item types. For example,
     * "Ma" keeps "mark" and "Max" but not "Emma".
     */
    public void filterByName(String searchTerm) {
        displayItems.clear();
        searchTerm = searchTerm.toLowerCase();
        int len = searchTerm.length();

        for (Object obj : sourceItems) {
            if (len == 0) {
                displayItems.add(listType == 5 ? (obj instanceof SelectableProfile) ? obj :new SelectableProfile(obj) : obj);
            } else if (obj instanceof Profile) {
                Profile profile = (Profile) obj;
                String profileName = profile.getProfileName().toLowerCase();
                // The length check keeps substring from throwing when the name is shorter than the
                // term, such as the term "anna" against the name "ann".
                if ((len <= profileName.length())
                        && profileName.substring(0, len).equals(searchTerm)) {
                    displayItems.add(profile);
                }
            } else if (obj instanceof SelectableProfile) {
                SelectableProfile profile = (SelectableProfile) obj;
                String profileName = profile.profile.getProfileName().toLowerCase();
                if ((len <= profileName.length())
                        && profileName.substring(0, len).equals(searchTerm)) {
                    displayItems.add(profile);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Wraps a profile with a selection flag for the type 5 list. Taps in ParticipantViewHolder
     * toggle the flag, and it survives row recycling because it lives on the item. A non-Profile
     * argument leaves profile null.
     */
    public static class SelectableProfile{
        public Profile profile;
        public boolean selected;
        public SelectableProfile(Object profile){
            if(profile instanceof Profile) {
                this.profile = (Profile) profile;
                selected = false;
            }
        }
    }

    /**
     * Common base for all row holders. It gives onBindViewHolder one cast target and a shared name
     * field, which each subclass wires to its own layout view.
     */
    private abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        BaseViewHolder(ViewGroup v){
            super(v);
        }

        abstract void bind(String s, String i);

        /**
         * Resolves a string resource through the host activity and passes it to bind as the text,
         * with the id argument passed on unchanged.
         */
        void bindHeading(int headingId, String id){
            bind(ChatMemberAdapter.this.host.getHostActivity().getResources().getString(headingId), id);
        }

    }

    /**
     * Section title row; bind ignores the id and only sets the heading text.
     */
    private class HeadingViewHolder extends BaseViewHolder{

        HeadingViewHolder(ViewGroup v){
            super(v);
            nameView = itemView.findViewById(R.id.heading_text);
        }

        @Override
        void bind(String heading, String id){
            nameView.setText(heading);
        }

    }

    /**
     * Row with avatar and name, used for chat members, own profiles and selectable profiles.
     */
    private class ParticipantViewHolder extends BaseViewHolder{

        public ProfileImageView avatar;
        private ImageView frameView;

        ParticipantViewHolder(ViewGroup v){
            super(v);
            nameView = itemView.findViewById(R.id.chat_member_user_name);
            avatar = itemView.findViewById(R.id.chat_member_prof_image);
            frameView = itemView.findViewById(R.id.profile_frame);
        }

        @Override
        void bind(String name, String url){
            nameView.setText(name);
            avatar.loadProfileImage(url, 1, false);
        }

        /**
         * Shows the avatar and the name, shortened by LayoutHelper.ellipsize with a limit of 30.
         */
        private void bindMember(Activity host, String url, String name) {
            avatar.setVisibility(View.VISIBLE);
            name = LayoutHelper.ellipsize(name, 30);
            nameView.setText(name);
            avatar.loadProfileImage(url, 1, false);
        }

        /**
         * Applies the style for the current selected flag before attaching the listener, so a
         * recycled row shows the state of the item it now holds. Each tap flips the flag on the
         * shared SelectableProfile and restyles only this row, without notifying the adapter.
         */
        void bindSelectable(Activity host, SelectableProfile selectable){
            avatar.setVisibility(View.VISIBLE);
            String name = LayoutHelper.ellipsize(selectable.profile.getProfileName(), 30);
            nameView.setText(name);
            avatar.loadProfileImage(selectable.profile.getProfilePicture(), 1, false);
            applySelectionStyle(host, selectable, itemView);
            itemView.setOnClickListener(v -> {
                selectable.selected = !selectable.selected;
                applySelectionStyle(host, selectable, v);
            });
        }

        /**
         * Selected rows get the pink border, pink frame and white name; other rows get the plain
         * border, default frame and charcoal name. Both branches set all three, so no style from a
         * previous item remains.
         */
        private void applySelectionStyle(Activity host, SelectableProfile selectable, View v){
            Resources resources = host.getResources();
            if(selectable.selected) {
                v.setBackground(host.getResources().getDrawable(R.drawable.cell_pink_bottom_border));
                frameView.setImageDrawable(resources.getDrawable(R.drawable.frame_pink));
                nameView.setTextColor(resources.getColor(R.color.White));
            }
            else {
                v.setBackground(host.getResources().getDrawable(R.drawable.cell_bottom_border));
                frameView.setImageDrawable(resources.getDrawable(R.drawable.frame));
                nameView.setTextColor(resources.getColor(R.color.Charcoal));
            }
        }

    }

    /**
     * Row with avatar, name and one action button, used for friends, search results and suggested
     * profiles.
     */
    private class ProfileViewHolder extends BaseViewHolder{
        public ProfileImageView avatar;
        private Button actionButton;
        ProfileViewHolder(ViewGroup v){
            super(v);
            nameView = itemView.findViewById(R.id.user_name);
            avatar = itemView.findViewById(R.id.prof_image);
            actionButton = itemView.findViewById(R.id.btn_action);
        }

        @Override
        void bind(String name, String url){
            nameView.setText(name);
            avatar.loadProfileImage(url, 1, false);
        }

        /**
         * Turns the row into a group label with a hidden avatar: either the friends-of label with
         * the current profile's name, or the search results label. Without a current profile, the
         * row is left as it was.
         */
        void bindGroupHeading(Activity host, boolean myFriends){
            Profile current = ApiHandler.getCurrentProfile();
            if (current == null) return;
            String label = myFriends ? host.getString(R.string.label_friends_of, current.getProfileName()) : host.getString(R.string.label_search_results);
            avatar.setVisibility(View.INVISIBLE);
            nameView.setText(label);
        }

        /**
         * Friends (asChat true) get a chat button. Other profiles get a follow button and a tap
         * that opens the profile detail. The detail is built from the profile itself when its id
         * is above 0, and from its name otherwise, such as for an entry with id 0.
         */
        void bindProfile(AppStateProvider presenter, Profile profile, boolean asChat) {
            avatar.setVisibility(View.VISIBLE);
            String name = LayoutHelper.ellipsize(profile.getProfileName(), 30);
            nameView.setText(name);
            avatar.loadProfileImage(profile.getProfilePicture(), profile.getType(), false);
            if (asChat) {
                bindChatAction(profile);
            }
            else {
                if (profile.getId() > 0) {
                    itemView.setOnClickListener(v -> {
                        ChatMemberAdapter.this.host.showFragment(ProfileDetailFragment.FACTORY.newInstance(profile));
                    });
                } else {
                    itemView.setOnClickListener(v -> {
                        ChatMemberAdapter.this.host.showFragment(ProfileDetailFragment.FACTORY.newInstance(profile.getProfileName()));
                    });
                }
                bindFollowState(presenter.getAppState().activity, profile);
            }
        }

        /**
         * Sets the action button from the profile's follow fields. It is hidden when the current
         * profile is a business. Otherwise it shows unfollow for a to-relationship of 1,
         * cancel-request for 2, an incoming-request label with an empty click when only the
         * from-relationship is 2, and follow in all other cases. The callback reruns this method
         * after the app state reports success, so the button is rebuilt from the profile's fields.
         */
        private void bindFollowState(Activity host, Profile profile) {
            actionButton.setVisibility(View.VISIBLE);
            ResultCallback<Boolean> callback = (success) -> {
                if (success != null && success) {
                    bindFollowState(host, profile);
                }
            };
            Profile current = ApiHandler.getCurrentProfile();
            boolean isBusiness = current != null && current.isBusiness();
            if (isBusiness) {
                actionButton.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.VISIBLE);
                if (profile.getToFollowRelationship() == 1) {
                    styleButton(actionButton, true, R.string.action_unfollow, (v) -> {
                        presenter.getAppState().unfollowProfile(profile, callback);
                    });
                } else if (profile.getToFollowRelationship() == 2) {
                    styleButton(actionButton, true, R.string.action_follow_rq_out, (v) -> {
                        presenter.getAppState().cancelFollowRequest(profile, callback);
                    });
                }else if (profile.getFromFollowRelationship() == 2) {
                    styleButton(actionButton, true, R.string.action_follow_rq_in, (v) -> {
                    });
                } else {
                    styleButton(actionButton, false, R.string.action_follow, (v) -> {
                        presenter.getAppState().followProfile(profile, callback);
                    });
                }
            }
        }

        /**
         * The chat button asks the app state for an existing chat with this one profile and passes
         * the result to openChat. Tapping anywhere else on the row opens the profile detail.
         */
        private void bindChatAction(Profile profile) {
            actionButton.setVisibility(View.VISIBLE);
            styleButton(actionButton, false, R.string.btn_chat, (v) -> {
                ResultCallback<ChatListItem> success = ChatMemberAdapter.this::openChat;
                presenter.getAppState().loadExistingChat(new Profile[]{profile}, success);
            });
            itemView.setOnClickListener(v -> {
                ChatMemberAdapter.this.host.showFragment(ProfileDetailFragment.FACTORY.newInstance(profile));
            });
        }

        /**
         * The alt style, a disabled-pink background with pink text, is used for unfollow and for
         * pending requests; the default style is solid pink with white text. Setting the listener
         * here replaces any listener left from an earlier bind.
         */
        private void styleButton(Button button, boolean alt, int text, View.OnClickListener listener)  {
            if(alt) {
                button.setBackground(ChatMemberAdapter.this.host.getHostActivity().getResources().getDrawable(R.drawable.btn_pink_disabled));
                button.setTextColor(ResourcesCompat.getColor(ChatMemberAdapter.this.host.getHostActivity().getResources(), R.color.PetPinkDefault, null));
                button.setText(text);
            }
            else {
                button.setBackground(ChatMemberAdapter.this.host.getHostActivity().getResources().getDrawable(R.drawable.btn_pink));
                button.setTextColor(ResourcesCompat.getColor(ChatMemberAdapter.this.host.getHostActivity().getResources(), R.color.White, null));
                button.setText(text);
            }
            button.setOnClickListener(listener);
        }

    }

    /**
     * Phone contact row with name, number, photo and an invite button.
     */
    private class InviteViewHolder extends BaseViewHolder{

        private ImageView photoView;
        private TextView phoneView;
        private Button inviteButton;
        /**
         * The invite button's style never changes, so it is set once when the holder is created
         * rather than on each bind.
         */
        InviteViewHolder(ViewGroup v){
            super(v);
            nameView = itemView.findViewById(R.id.chat_member_user_name);
            phoneView = itemView.findViewById(R.id.chat_member_phone_number);
            photoView = itemView.findViewById(R.id.chat_member_prof_image);
            inviteButton = itemView.findViewById(R.id.btn_invite_only);
            inviteButton.setBackground(host.getHostActivity().getResources().getDrawable(R.drawable.btn_pink));
            inviteButton.setTextColor(ResourcesCompat.getColor(ChatMemberAdapter.this.host.getHostActivity().getResources(), R.color.White, null));
        }


        /**
         * The listener is set on every bind so that it sends to this row's contact. A null photo
         * clears the image, so a recycled row does not keep the previous contact's picture.
         */
        void bindContact(String name, String phone, Uri photo){
            nameView.setText(name);
            phoneView.setText(phone);
            inviteButton.setOnClickListener(v ->sendInvite(name, phone));
            if(photo != null)
                photoView.setImageURI(photo);
            else
                photoView.setImageDrawable(null);
        }

        /**
         * Contact rows bind only through bindContact, so the generic bind does nothing.
         */
        @Override
        void bind(String name, String id) {

        }
    }



    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; each one
     * maps to one holder class and one layout.
     */
    public static final int HEADING_CELL = 1;
    public static final int PARTICIPANT_CELL = 2;
    public static final int PROFILE_CELL = 3;
    public static final int INVITE_CELL = 4;



    /**
     * Derives the row kind from listType and the list sizes, following the same layout that
     * getItemCount counts. In type 3 the headings sit at row 0 and, when members exist, right
     * after them: with 2 members, rows 0 and 3 are headings. In type 6, row 0 is a heading when
     * either section is non-empty. The second heading, at displayItems.size() + 1, appears only
     * when both sections have items.
     */
    @Override
    public int getItemViewType(int position) {
        switch (listType) {
            case 3:
                boolean isHeading = position == 0 || displayItems.size() > 0 && position == displayItems.size() + 1;
                return isHeading ? HEADING_CELL : PARTICIPANT_CELL;
            case 4:
            case 5:
                return PARTICIPANT_CELL;
            case 6:
                if (position == 0 && (displayItems.size() > 0 || profileItems.size() > 0))
                    return HEADING_CELL;
                if (position == displayItems.size() + 1 && displayItems.size() > 0 && profileItems.size() > 0)
                    return HEADING_CELL;
                return PROFILE_CELL;
            // With 2 suggested profiles and 3 contacts, rows 0 and 3 are headings, rows 1 and 2
            // are profiles and rows 4 to 6 are invites. With no suggestions, contactsHeading is 0
            // and every later row is an invite.
            case 7:
                // without suggested profiles the contacts heading is the first row
                int contactsHeading = sourceItems.size() > 0 ? sourceItems.size() + 1 : 0;
                if (position == 0 && sourceItems.size() > 0 || position == contactsHeading && displayItems.size() > 0)
                    return HEADING_CELL;
                return position < contactsHeading ? PROFILE_CELL : INVITE_CELL;
            // Returns -1 after showError has started finishing the activity.
            default:
                showError("Attempting to get a cell type with invalid listType - " + listType);
                return -1;
        }
    }

    /**
     * Receives the result of loadExistingChat: opens the chat detail for a found chat, and
     * otherwise shows a toast.
     */
    private void openChat(ChatListItem chatItem){
        if(chatItem != null) {
            host.showFragment(ChatDetailFragment.Companion.newInstance(chatItem));
        }
        else{
            LayoutHelper.showToast("Could not find a chat!", host.getHostActivity());
        }
    }

    /**
     * Inflates the layout for each view type without attaching it, since RecyclerView attaches
     * rows itself. An unknown type reports the error and still returns a holder over an empty
     * LinearLayout while the activity closes.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = host.getHostActivity().getLayoutInflater();
        switch (viewType) {
            case HEADING_CELL:
                return new HeadingViewHolder((ViewGroup) inflater.inflate(R.layout.list_heading_cell, viewGroup, false));
            case PARTICIPANT_CELL:
                return new ParticipantViewHolder((ViewGroup) inflater.inflate(R.layout.chat_member_participant_or_profile, viewGroup, false));
            case PROFILE_CELL:
                return new ProfileViewHolder((ViewGroup) inflater.inflate(R.layout.chat_member_friendable_profile, viewGroup, false));
            case INVITE_CELL:
                return new InviteViewHolder((ViewGroup) inflater.inflate(R.layout.chat_member_contact, viewGroup, false));
            default:
                showError("Attempting to create a view holder with invalid viewType - " + viewType);
        }
        return new HeadingViewHolder(new LinearLayout(host.getHostActivity()));
    }

    /**
     * Dispatches first on the holder class and then on the list type. It turns the adapter
     * position back into a list index, using the same heading offsets as getItemViewType.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder localHolder = (BaseViewHolder) holder;
        if(localHolder instanceof HeadingViewHolder){
            switch (listType){
                case 3:
                    // Row 0 is the other-profiles heading only when members exist. Otherwise, the
                    // only heading, or the one after the members, is the my-profiles heading.
                    if(position == 0 && displayItems.size() > 0){
                        localHolder.bindHeading(R.string.text_other_profiles, null);
                    }
                    else{
                        localHolder.bindHeading(R.string.text_my_profiles, null);
                    }
                    break;
                case 7:
                    // Row 0 names the suggested profiles when there are any; the other heading, or
                    // the only one, introduces the contacts to invite.
                    if(position == 0 && sourceItems.size() > 0){
                        localHolder.bindHeading(R.string.text_suggested_profiles, null);
                    }
                    else{
                        localHolder.bindHeading(R.string.text_invite_contacts, null);
                    }
                    break;
                case 6:
                    // The friends-of label is formatted with the current profile's name. Row 0
                    // with no friends, or the later heading, shows the search results label.
                    if(position == 0 && displayItems.size() > 0){
                        localHolder.bind(host.getHostActivity().getString(R.string.label_friends_of, ApiHandler.getCurrentProfile().getProfileName()), null);
                    }
                    else {
                        localHolder.bindHeading(R.string.label_search_results, null);
                    }
                    break;
                default:
                    showError("Attempting to bind to a heading cell where it should not go");
            }
        }
        else if(localHolder instanceof ParticipantViewHolder){
            final ParticipantViewHolder participantViewHolder = (ParticipantViewHolder)holder;
            switch (listType){
                case 3:
                    // Row 0 is the heading, so member rows start at 1.
                    int idx = position - 1;
                    if(idx < displayItems.size()){
                        final ChatUser user = (ChatUser) displayItems.get(idx);
                        participantViewHolder.bindMember(host.getHostActivity(), user.getProfilePicture(), user.getUsername());
                        participantViewHolder.itemView.setOnClickListener(v -> host.showFragment(ProfileDetailFragment.FACTORY.newInstance(user.getUsername())));
                        participantViewHolder.itemView.setOnLongClickListener(v -> {
                                    // The kick dialog is offered only while at least 2 members
                                    // that are not own profiles are shown. Its confirm handler
                                    // receives the adapter and the member.
                                    if (displayItems.size() < 2) {
                                        LayoutHelper.showToastById(R.string.error_cannot_kick_last, host.getHostActivity());
                                    } else {
                                        LayoutHelper.showConfirmDialog(host.getHostActivity(), host.getHostActivity().getResources().getString(R.string.confirm_kick_user, user.getUsername()), null,
                                                new BlogDeleteClickListener(this, user));
                                    }
                                    return true;
                                }
                        );
                    }
                    else{
                        // skip the member rows and the headings before the own profiles
                        int offset = displayItems.size() > 0 ? 2 : 1;
                        // With 2 members and 3 own profiles, row 4 maps to 4 - 2 - 2 = 0, the
                        // first profile; with no members, row 1 maps to 1 - 0 - 1 = 0.
                        Profile p = (Profile) profileItems.get(position - displayItems.size() - offset);
                        participantViewHolder.bindMember(host.getHostActivity(), p.getProfilePicture(), p.getProfileName());
                        // Clears any tap listener left from a member bound to this recycled row;
                        // own profiles respond only to a long press.
                        participantViewHolder.itemView.setOnClickListener(null);
                        participantViewHolder.itemView.setOnLongClickListener(v -> {
                            LayoutHelper.showConfirmDialogById(host.getHostActivity(), R.string.confirm_leave_chat, (dialog, which) -> {
                                // When leaveChat calls back, the profile's member entry is removed
                                // from the app state's list and both sections are rebuilt through
                                // reloadMembers.
                                presenter.getAppState().leaveChat(chatId, p.getId(), () -> {
                                    final int id = p.getId();
                                    List<ChatUser> users = presenter.getAppState().getChatMembers();
                                    for (Object o : users) {
                                        if (o instanceof ChatUser) {
                                            ChatUser user = (ChatUser) o;
                                            if (user.getUserId() == id) {
                                                // Breaking right after the removal stops the
                                                // for-each loop before its iterator sees the changed
                                                // list and throws ConcurrentModificationException.
                                                users.remove(user);
                                                break;
                                            }
                                        }
                                    }
                                    reloadMembers();
                                });
                            });
                            return true;
                        });
                    }
                    break;
                case 4:
                    break;
                case 5:
                    // Type 5 rows map one to one onto displayItems; an item that is not a
                    // SelectableProfile leaves the row unbound.
                    Object obj = displayItems.get(position);
                    if(obj instanceof SelectableProfile){
                        SelectableProfile profile = (SelectableProfile) obj;
                        participantViewHolder.bindSelectable(host.getHostActivity(), profile);
                    }
                    break;
                default:
                    showError("Attempting to a profile cell where it should not go");
            }
        }
        else if(localHolder instanceof ProfileViewHolder){
            ProfileViewHolder profileViewHolder = ((ProfileViewHolder)holder);
            switch (listType){
                case 6:
                    // headerCount is the first section plus its heading, or 0 when that section is
                    // empty. With 2 friends and 3 results it is 3, so rows 1 and 2 are friends and
                    // row 5 reads result 5 - 3 - 1 = 1.
                    int headerCount = displayItems.size() > 0 ? 1 + displayItems.size() : displayItems.size();
                    int profileCount = profileItems.size() > 0 ? 1 + profileItems.size() : profileItems.size();
                    if(position == 0 && headerCount > 0){
                        profileViewHolder.bindGroupHeading(host.getHostActivity(), true);
                    }
                    else if(position == headerCount && profileCount > 0){
                        profileViewHolder.bindGroupHeading(host.getHostActivity(), false);
                    }
                    else{
                        // Rows before headerCount are friends and get the chat button; later rows
                        // are search results and get the follow button.
                        boolean isInDisplayList = position < headerCount;
                        Object p = isInDisplayList ? displayItems.get(position - 1) : profileItems.get(position - headerCount - 1);
                        if(p instanceof Profile) {
                            Profile profile = (Profile) p;
                            profileViewHolder.bindProfile(presenter, profile, isInDisplayList);
                        }
                    }
                    break;
                case 7:
                    // Suggested profiles start after the heading at row 0.
                    Object obj = sourceItems.get(position - 1);
                    if(obj instanceof Profile) {
                        final Profile profile = (Profile)obj;
                        profileViewHolder.bindProfile(presenter, profile, false);
                    }
                    break;
            }
        }
        else if(localHolder instanceof InviteViewHolder){
            InviteViewHolder inviteViewHolder = ((InviteViewHolder)holder);
            // Contacts come after the profile section and both headings. With 2 suggestions, row 4
            // gives 4 - 1 - 3 = 0; with none, row 1 gives 0. The range check leaves the row
            // unbound when the index falls outside the contact list.
            int idx = position - 1;
            if(sourceItems.size() > 0)
                idx -= sourceItems.size() + 1;
            if(idx >= 0 && idx < displayItems.size()){
                Object obj = displayItems.get(idx);
                if(obj instanceof ContactEntry) {
                    ContactEntry contactEntry = (ContactEntry)obj;
                    inviteViewHolder.bindContact(contactEntry.name, contactEntry.phone, contactEntry.photoUri);
                }
            }
        }
        else{
            showError("Attempting to bind data with invalid ViewHolder type - " + holder.getClass());
        }
    }

    /**
     * Reads phone contacts on a background thread into a private list. Only onPostExecute, on the
     * main thread, adds them to the target list and runs the callback, so the adapter's list is
     * never changed off the main thread.
     */
    static private class ContactLoadTask extends AsyncTask<Void, Void, Void>{

        private ContentResolver resolver;
        private List<Object> results;
        private Runnable callback;
        private final List<Object> loaded = new ArrayList<>();
        ContactLoadTask(ContentResolver resolver, List<Object> results, Runnable callback){
            this.resolver = resolver;
            this.results = results;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Queries one row per phone number for contacts that have a number, most recently
            // contacted first, fetching only the name, number and photo URI. A contact with
            // several numbers therefore yields several entries.
            Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1",
                    null,
                    ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED + " DESC");
            // A null cursor ends the task with nothing loaded; onPostExecute still runs the
            // callback.
            if(cursor == null)
                return null;
            int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int photoIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
            List<Object> contactEntries = new ArrayList<>();
            while (cursor.moveToNext()) {
                String uri = cursor.getString(photoIdx);
                // A null or empty photo string becomes a null Uri, which the row shows as no
                // image.
                Uri photo = (uri != null && uri.length() > 0) ? Uri.parse(cursor.getString(photoIdx)) : null;
                contactEntries.add(new ContactEntry(cursor.getString(nameIdx),cursor.getString(phoneIdx), photo ));
            }
            loaded.addAll(contactEntries);
            cursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            results.addAll(loaded);
            callback.run();
        }
    }
    /**
     * Starts the contact load when permission was just granted or the check does not report it as
     * denied. Otherwise it asks the permission listener to request READ_CONTACTS. The contact
     * list, displayItems reached through getDisplayList(7), is cleared before the task runs and
     * filled when it finishes, after which the callback runs. Nothing happens while the fragment
     * has no context.
     */
    public void requestContacts(Fragment fragment, FragmentPermissionListener host, boolean isGranted, final Runnable callback) {
        Context context = fragment.getContext();
        if(context != null) {
            if (isGranted || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_DENIED) {
                final List<Object> contacts = getDisplayList(7);
                contacts.clear();
                ContactLoadTask task = new ContactLoadTask(context.getContentResolver(), contacts, callback);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else {
                host.requestPermissions(fragment, 64206, new String[]{android.Manifest.permission.READ_CONTACTS});
            }
        }
    }

    /**
     * Plain holder for one contact phone row, as read by ContactLoadTask and shown by
     * InviteViewHolder.
     */
    private static class ContactEntry{
        ContactEntry(String name, String phone, Uri photoUri){
            this.name = name;
            this.phone = phone;
            this.photoUri = photoUri;
        }
        String name;
        String phone;
        Uri photoUri;
    }

    /**
     * Opens an SMS app addressed to the given phone, with an invitation text naming the contact
     * and the sender. The sender name falls back from the full name to the profile name and then
     * to an empty string. Without a current profile, nothing happens.
     */
    private void sendInvite(String name, String phone){
        Profile current = ApiHandler.getCurrentProfile();
        if(current != null) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
            String fullName = current.getFullName();
            if(fullName == null || fullName.length() == 0)
                fullName = current.getProfileName();
            if (fullName == null)
                fullName = "";
            String body = host.getHostActivity().getResources().getString(R.string.text_petbar_invitation, name, fullName);
            intent.putExtra("sms_body", body);
            // Checking for a handling activity first avoids ActivityNotFoundException when no SMS
            // app is available, and shows a toast instead.
            if (intent.resolveActivity(host.getHostActivity().getPackageManager()) != null) {
                host.getHostActivity().startActivity(intent);
            } else {
                LayoutHelper.showToastById(R.string.error_no_sms_app_huh, host.getHostActivity());
            }
        }
    }

    /**
     * Types 4 and 5 are flat lists. Types 3, 6 and 7 add one heading to each non-empty section: 2
     * members and 3 own profiles give 3 + 4 = 7 rows, and empty sections give 0. Any other type
     * reports an error and returns 0.
     */
    @Override
    public int getItemCount() {
        int count =0;
        if(listType == 4) return sourceItems.size();
        if(listType == 5) return displayItems.size();
        if(listType == 7 ){
            if(sourceItems.size() > 0)
                count += sourceItems.size() + 1;
            if(displayItems.size() > 0)
                count += displayItems.size() + 1;
            return count;
        }
        if(listType == 3){
            if(displayItems.size() > 0)
                count += displayItems.size() + 1;
            if(profileItems.size() > 0)
                count += profileItems.size() + 1;
            return count;
        }
        if(listType == 6){
            count = displayItems.size() > 0 ? displayItems.size() + 1 : 0;
            if(profileItems.size() > 0)
                count += profileItems.size() + 1;
            return count;
        }
        showError("Attempting to get an invalid item count");
        return 0;
    }

    /**
     * Replaces the search results, the second section of type 6, using range notifications instead
     * of a full refresh. The results and their heading come last, so removal starts at the count
     * left after clearing. With 2 friends and 3 old results, 7 rows drop to 3, so rows 3 to 6 are
     * removed; 5 new results then insert 6 rows at 3, heading included. The counts come from
     * getItemCount, so they match this layout only while listType is 6.
     */
    public void replaceItems(List<Object> items){
        List<Object> source = getDisplayList(6);
        int count = getItemCount();
        source.clear();
        int newCount = getItemCount();
        notifyItemRangeRemoved(newCount, count - newCount);
        source.addAll(items);
        notifyItemRangeInserted(newCount, getItemCount() - newCount);
    }
}
