/*
 * Binds a chat conversation to a RecyclerView with three row kinds: the user's own messages, other
 * members' messages and system notifications. Before drawing, updateGroupingFlags walks the list
 * and uses each item's isRead and isDelivered fields as layout flags. isRead puts a relative time
 * above the bubble. isDelivered marks a bubble that starts a new run from one sender, which gets a
 * sender name, an avatar and full spacing. refreshDuplicateFlag runs as part of that pass and
 * decides whether the user's own messages also show a sender name.
 */
package com.telrero.petbar_android.adapters;

import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.text.util.LinkifyCompat;

import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.chat.ChatItem;
import com.telrero.petbar_android.chat.ChatMessage;
import com.telrero.petbar_android.chat.ChatUser;
import com.telrero.petbar_android.chat.NotificationChatMessage;
import com.telrero.petbar_android.chat.UserChatMessage;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.DateUtils;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ChatItem> messages;
    private List<ChatUser> members;
    private AppContainerActivity activity;
    /**
     * Set when at least two chat members are profiles the user owns; the user's own messages then
     * get a sender name so they can be told apart.
     */
    private boolean hasDuplicates;

    public MessageListAdapter(List<ChatItem> messages, List<ChatUser> members, AppContainerActivity activity) {
        this.messages = messages;
        this.members = members;
        this.activity = activity;
    }

    /**
     * Sets the hasDuplicates flag if more than one chat member is one of the
     * user's own profiles.
     */
    private void refreshDuplicateFlag() {
        hasDuplicates = false;
        if (ApiHandler.getProfileCount() < 2) {
            // No way there can be duplicates if there are less than 2 profiles
            return;
        }
        List<Profile> profiles = ApiHandler.getProfiles();
        // Counts members whose id matches any owned profile, at most once per member because of
        // the inner break. Example: owned profiles 5 and 9 with members 5, 7 and 9 reach a count
        // of 2 at member 9, which sets the flag and stops the outer loop.
        int matchingIds = 0;
        for (ChatUser member : members) {
            for (Profile profile : profiles) {
                if (member.getUserId() == profile.getId()) {
                    matchingIds += 1;
                    if (matchingIds > 1)
                        hasDuplicates = true;
                    break;
                }
            }
            if (hasDuplicates)
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each item reports its own type. onCreateViewHolder accepts only 1, 2 and 3 and throws
        // for anything else, including the -1 returned here for a null list.
        return messages == null ? -1 : messages.get(position).getViewType();
    }

    public List<ChatUser> getMembers() {
        return members;
    }

    /**
     * Sets the appropriate flags for each message to control grouping behavior and spacing.
     */
    public void updateGroupingFlags() {
        int lastId = -1;
        ChatItem.TimeStamp hourMark = null;
        ChatItem.TimeStamp lastTime = null;
        int count = messages.size();

        // First, do a check if there are any duplicate members
        refreshDuplicateFlag();
        // Count backwards, comparing each message with the last one handled that has a sender
        for (int i = count-1; i >= 0; i-- ) {
            ChatItem im = messages.get(i);
            // isRead is true for the first item with a sender reached from the end, while hourMark
            // is still null. After that it is true only for items with a sender whose time is at
            // least an hour after lastTime. Senderless items are never marked.
            im.isRead = (hourMark == null ? im.getSenderId() > 0 :
                    im.getSenderId() > 0 && im.timeStamp.isAtLeastHourAfter(lastTime));

            if (im.getSenderId() <= 0)
                im.isDelivered = false;
            else {
                // A bubble with a sender gets isDelivered when it is the last item, when lastId
                // differs, or after an hour gap. lastId is updated even for senderless items, so a
                // notification between two messages from sender 4 sets lastId to its own id of at
                // most 0, and the next message from 4 starts a new run.
                im.isDelivered = i == count -1 || im.getSenderId() != lastId || im.timeStamp.isAtLeastHourAfter(lastTime);
            }
            lastId = im.getSenderId();
            if (im.getSenderId() > 0)
                hourMark = im.timeStamp;
            // hourMark only advances on items with a sender, so lastTime always holds the time of
            // the nearest later-indexed item that had one.
            lastTime = hourMark;
        }
    }

    @Override
    public int getItemCount() {
        return  messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
        switch (vt) {
            case 1:
                return new UserChatMessage().createViewHolder(parent);
            case 2:
                return new ChatMessage().createViewHolder(parent);
            case 3:
                return new NotificationChatMessage().createViewHolder(parent);
            default:
                throw new RuntimeException("Message detail is not a valid type.");
        }
    }

    /**
     * Adds a message to the bottom of the list of messages and notifies the
     * adapter of the change.
     */
    public void addMessage(ChatItem message) {
        // A message whose id is already listed is not added again, but flags are still recomputed
        // and the whole list is redrawn, because a new last item can change the flags of the items
        // before it.
        boolean doAdd = true;
        for (ChatItem item: messages) {
            if (item.getId() == message.getId()) {
                doAdd = false;
                break;
            }
        }
        if (doAdd)
            messages.add(message);

        updateGroupingFlags();
        notifyDataSetChanged();

    }


    /**
     * Despite the name, returns the member's profile-picture value. It returns null when the id
     * matches no member, and that null is passed on to loadProfileImage.
     */
    private String getMemberName(int userId) {
        for (ChatUser member : members) {
            if (member.getUserId() == userId) {
                return member.getProfilePicture();
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        ChatItem detail = messages.get(index);
        try {
            if (detail instanceof UserChatMessage) {
                UserChatMessage update = (UserChatMessage)detail;
                UserChatMessage.UserMessageViewHolder holder2 = ((UserChatMessage.UserMessageViewHolder)holder);
                // Called first because RecyclerView reuses holders across positions, and the add
                // calls below run again on every bind.
                holder2.removeExtraViews();

                holder2.chat = update;
                holder2.messageView.setText(update.getMessage());
                LinkifyCompat.addLinks(holder2.messageView, Linkify.ALL);
                // Padding values are pixels: a bubble that continues a run gets 8 px top padding
                // and no bottom padding, and keeps its current start and end values.
                if (!update.isDelivered)
                    holder2.container.setPaddingRelative(holder2.container.getPaddingLeft(), 8, holder2.container.getPaddingRight(), 0);

                if (update.isRead)
                    holder2.addTopText(activity, DateUtils.INSTANCE.formatRelativeTime(activity.getResources(), update.getTimePosted()));
                if (hasDuplicates)
                    holder2.addBottomText(activity, ChatItem.getSenderName(activity.getResources(), members, update.getSenderId()));
                Profile profile = ApiHandler.getCurrentProfile();
                // Seen-by text needs the current profile's id, so nothing is added while no
                // profile is selected.
                String text = profile == null ? null : ChatItem.getSeenByText(activity.getResources(), profile.getId(), update.getSenderId(), update.getId(), members);
                if (text != null)
                    holder2.addFooter(activity, text);
                // setOnClickListener replaces the listener from an earlier binding, so each click
                // acts on the holder's current message.
                holder2.container.setOnClickListener(view -> {
                    holder2.toggleDetails(activity, members);
                });
            } else if (detail instanceof ChatMessage) {
                ChatMessage update = (ChatMessage)detail;
                ChatMessage.ChatMessageViewHolder holder2 = (ChatMessage.ChatMessageViewHolder)holder;
                holder2.reset();
                holder2.message = update;

                holder2.messageView.setText(update.getText());
                LinkifyCompat.addLinks(holder2.messageView, Linkify.ALL);
                if (update.isRead)
                    holder2.addTopLabel(activity, DateUtils.INSTANCE.formatRelativeTime(activity.getResources(), update.getTimePosted()));

                if (update.isDelivered) {
                    String sender = ChatItem.getSenderName(activity.getResources(), members, update.getSenderId());
                    String imgId = getMemberName(update.getSenderId());
                    holder2.addBottomLabel(activity, sender);
                    holder2.avatar.loadProfileImage(imgId, 1, false);
                    holder2.avatar.setVisibility(View.VISIBLE);
                    holder2.avatar.setOnClickListener(view -> {
                        activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(sender));
                    });
                } else {
                    // INVISIBLE, unlike GONE, keeps the avatar's space, so bubbles that continue a
                    // run stay aligned with the one showing the avatar.
                    holder2.avatar.setVisibility(View.INVISIBLE);
                    holder2.container.setPaddingRelative(holder2.container.getPaddingLeft(), 8, 0, 0);
                }
                Profile profile = ApiHandler.getCurrentProfile();
                String text = profile == null ? null : ChatItem.getSeenByText(activity.getResources(), profile.getId(), update.getSenderId(), update.getId(), members);
                if (text != null)
                    holder2.addDateLabel(activity, text);
                holder2.messageView.setOnClickListener(view -> {
                    holder2.toggleSeenByText(activity, members);
                });
            } else if (detail instanceof NotificationChatMessage) {
                NotificationChatMessage update = (NotificationChatMessage)detail;
                NotificationChatMessage.NotificationViewHolder holder2 = (NotificationChatMessage.NotificationViewHolder)holder;
                // Notification rows reuse the summary formatter without shortening, so unknown
                // keys show as raw text.
                String display = ChatSummaryAdapter.formatNotification(update.getMessage(), update.getExtras(), false);
                holder2.messageText.setText(display);
            } else {
                // This throw, like any error above, is caught below and only logged at INFO,
                // leaving the holder with its previous content.
                throw new RuntimeException("This is not a valid chat message type!");
            }
        } catch (Exception e) {
            Logger.logWithPriority(Log.INFO, "INFO", "Error "+e.toString());
        }
    }

    /**
     * The lambdas set in onBindViewHolder read this field when clicked, so listeners already
     * attached also use the new activity.
     */
    public void setActivity(AppContainerActivity activity2) {
        this.activity = activity2;
    }
}
