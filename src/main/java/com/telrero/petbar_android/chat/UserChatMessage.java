/*
 * Represents a text message posted by a user, parsed by Gson or rebuilt from a Parcel; the
 * constructors pass timePosted to the inherited setTimestamp. createViewHolder inflates
 * chat_message_user into a UserMessageViewHolder, which adds TextViews to that layout at runtime.
 * These are a centered top text at index 0, a bottom text after it, and footer and detail texts
 * appended at the end. Flags make each add method run once, until removeExtraViews strips the
 * added TextViews and clears the top, bottom and footer flags so a recycled holder can be rebound.
 */
package com.telrero.petbar_android.chat;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.util.DateUtils;

import java.util.List;

public final class UserChatMessage extends ChatItem {
    @SerializedName("id")
    @Expose
    private Integer messageId;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("postedBy")
    @Expose
    private int postedBy;
    @SerializedName("timePosted")
    @Expose
    private String timePosted;

    /**
     * Unboxes messageId, so a message built without an id throws a NullPointerException here.
     */
    @Override
    public int getId() {
        return messageId;
    }

    @Override
    public int getSenderId() {
        return postedBy;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    public String getTimePosted() {
        return timePosted;
    }

    public static final Parcelable.Creator<UserChatMessage> CREATOR = new Parcelable.Creator<UserChatMessage>() {
        @Override
        public UserChatMessage createFromParcel(Parcel source) {
            return new UserChatMessage(source);
        }

        @Override
        public UserChatMessage[] newArray(int size) {
            return new UserChatMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(messageId);
        dest.writeValue(message);
        dest.writeValue(postedBy);
        dest.writeValue(timePosted);
    }

    private UserChatMessage(Parcel in) {
        messageId = (Integer) in.readValue(Integer.class.getClassLoader());
        message = (String) in.readValue(String.class.getClassLoader());
        // Reads must follow the write order in writeToParcel: id, message, sender, then time.
        postedBy = (int) in.readValue(String.class.getClassLoader());
        timePosted = (String) in.readValue(String.class.getClassLoader());

        // Runs after all fields are read so the inherited timestamp matches the unparcelled
        // timePosted, as the four-argument constructor does.
        setTimestamp(timePosted);
    }

    public UserChatMessage() {
    }

    public UserChatMessage(Integer messageId, String message, int postedBy, String timePosted) {
        this.messageId = messageId;
        this.message = message;
        this.postedBy = postedBy;
        this.timePosted = timePosted;

        setTimestamp(timePosted);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        ViewGroup vg = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_message_user, parent, false);

        return new UserMessageViewHolder(vg);
    }

    public class UserMessageViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        /**
         * Read by toggleDetails and finalize, both of which call chat methods, so it must be
         * assigned before either runs.
         */
        public UserChatMessage chat;
        public TextView detailView;
        public TextView messageView;
        /**
         * Each flag stops its add method from inserting a second copy of the same text.
         * removeExtraViews resets all of them except detailsExpanded.
         */
        private boolean topAdded = false;
        private boolean bottomAdded = false;
        private boolean detailsExpanded = false;
        private boolean footerAdded = false;

        UserMessageViewHolder(ViewGroup viewGroup) {
            super(viewGroup);
            container = viewGroup;
            messageView = viewGroup.findViewById(R.id.item_chatmsg_message_user);
        }

        /**
         * Builds a gray, right-aligned 14sp label in the quicksand_regular font and appends it as
         * the container's last child. Sizes scale with display density: at density 2.0, size is 20
         * px, giving a 200 px left margin, a 40 px right margin and 20 px of right padding.
         */
        private TextView createTextView(final Context ctx, final String text)
        {
            Resources res = ctx.getResources();
            float sc = res.getDisplayMetrics().density;
            int size = (int) (10.0f * sc);

            TextView txt = new TextView(ctx);

            // LinearLayout parameters are needed for the margins, which plain
            // ViewGroup.LayoutParams cannot hold.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(size * 10, 0, size * 2, 0);
            txt.setLayoutParams(layoutParams);
            txt.setText(text);
            txt.setPadding(0, 0, size, 0);
            txt.setTypeface(ResourcesCompat.getFont(ctx, R.font.quicksand_regular));
            txt.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.MidGray, null));
            txt.setTextSize(14);
            txt.setGravity(Gravity.END);


            container.addView(txt);

            return txt;
        }

        public void removeExtraViews()
        {
            boolean found = true;
            // Removing a child shifts the indices of the children after it, so each removal breaks
            // out of the scan and the loop starts over until a pass removes nothing. Only
            // TextViews other than messageView and detailView are removed; other child types stay.
            while (found)
            {
                found = false;

                int kids = container.getChildCount();
                for (int i = 0; i < kids; ++i)
                {
                    View v = container.getChildAt(i);
                    if (v instanceof TextView)
                    {
                        // The detail view survives, so later toggleDetails calls keep reusing it.
                        if (v != detailView && v != messageView)
                        {
                            container.removeViewAt(i);
                            found = true;
                            break;
                        }
                    }
                }
            }
            // The top, bottom and footer flags are cleared, so those texts can be added again
            // afterwards.
            topAdded = false;
            bottomAdded = false;
            footerAdded = false;
        }

        /**
         * Inserts a gray, right-aligned label near the top of the container. At density 2.0 its
         * padding is 40 px left, 20 px top and 60 px right.
         */
        public void addBottomText(final Context ctx, final String text)
        {
            if (bottomAdded)
                return;

            bottomAdded = true;

            Resources res = ctx.getResources();
            float sc = res.getDisplayMetrics().density;
            int size = (int) (10.0f * sc);

            TextView txt = new TextView(ctx);

            txt.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            txt.setText(text);
            txt.setPadding(size * 2, size, size * 3, 0);
            txt.setTypeface(ResourcesCompat.getFont(ctx, R.font.quicksand_regular));
            txt.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.MidGray, null));
            txt.setTextSize(14);
            txt.setGravity(Gravity.END);

            // insert bottom text after the top text if that has been added, otherwise first
            int position = 0;
            // Once added, the top text always sits at index 0, so the bottom text goes to index 1
            // to stay below it. If the top text is added later, it is placed at index 0 and pushes
            // this label down.
            if (topAdded)
                position = 1;
            container.addView(txt, position);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();

            Log.d("FNLSING", "Finalising ViewHolder for chat " + chat.getId());
        }

        /**
         * Appended through createTextView, so the footer lands after every view already in the
         * container, including the message.
         */
        public void addFooter(final Context ctx, final String text)
        {
            if (footerAdded)
                return;

            footerAdded = true;
            createTextView(ctx, text);
        }

        /**
         * Adds a centered label at index 0, above every other child, with equal top and bottom
         * padding of size (20 px at density 2.0).
         */
        public void addTopText(final Context ctx, final String text)
        {
            if (topAdded)
                return;
            topAdded = true;

            Resources res = ctx.getResources();
            float sc = res.getDisplayMetrics().density;
            int size = (int) (10.0f * sc);

            TextView txt = new TextView(ctx);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            txt.setLayoutParams(layoutParams);
            txt.setText(text);
            txt.setPadding(0, size, 0, size);
            txt.setTypeface(ResourcesCompat.getFont(ctx, R.font.quicksand_regular));
            txt.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.MidGray, null));
            txt.setTextSize(14);
            txt.setGravity(Gravity.CENTER);

            container.addView(txt,0);
        }

        /**
         * The first call formats the post time through DateUtils and appends it as detailView. Its
         * height starts at WRAP_CONTENT and detailsExpanded starts false, so that first call takes
         * the expand branch and shows it. Later calls alternate between a height of 0 and
         * WRAP_CONTENT, keeping the view in place instead of removing it.
         */
        public void toggleDetails(final Context ctx, List<ChatUser> users)
        {
            if (detailView == null)
            {
                String time = DateUtils.INSTANCE.formatRelativeTime(ctx.getResources(), chat.getTimePosted());

                detailView = createTextView(ctx, time);
            }

            if (detailsExpanded)
            {
                // hides the details by collapsing their height
                detailsExpanded = false;
                ViewGroup.LayoutParams params = detailView.getLayoutParams();
                params.height = 0;
                detailView.setLayoutParams(params);
            }
            else
            {
                detailsExpanded = true;
                ViewGroup.LayoutParams params = detailView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                detailView.setLayoutParams(params);
            }
        }
    }

}
