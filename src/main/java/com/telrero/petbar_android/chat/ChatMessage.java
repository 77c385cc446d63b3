/*
 * A chat message holding id, text, sender and ISO posting time. It is mapped from JSON through
 * Gson annotations and passed between components as a Parcelable. Every constructor except the
 * empty one also fills the inherited timestamp from the posting time. The inner view holder wraps
 * a chat_message_other layout and adds label TextViews on demand. Top, bottom and date labels are
 * each added at most once until reset removes them, while the seen-by view is created once, kept
 * across resets, and shown or hidden by height.
 */
package com.telrero.petbar_android.chat;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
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
import com.telrero.petbar_android.view.ProfileImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatMessage extends ChatItem
{
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("message")
    @Expose
    private String text;

    @SerializedName("postedBy")
    @Expose
    private int senderId;

    @SerializedName("timePosted")
    @Expose
    private String timePosted;

    /**
     * id is a boxed Integer, so calling this on a message without an id throws a
     * NullPointerException on unboxing.
     */
    @Override
    public int getId() { return id; }

    @Override
    public int getSenderId() { return senderId; }

    public String getText()
    {
        return text;
    }

    public String getTimePosted()
    {
        return timePosted;
    }

    /**
     * Returns the fixed view type 2 for this item kind.
     */
    @Override
    public int getViewType()
    {
        return 2;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeValue(id);
        parcel.writeValue(text);
        parcel.writeValue(senderId);
        parcel.writeValue(timePosted);
    }

    private ChatMessage(Parcel in)
    {
        super();
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        text = (String) in.readValue(String.class.getClassLoader());
        senderId = (Integer) in.readValue(String.class.getClassLoader());
        timePosted = (String) in.readValue(String.class.getClassLoader());
        // timeStamp is not parceled; it is rebuilt here from timePosted.
        setTimestamp(timePosted);
    }

    /**
     * An inner class, so each holder is tied to the ChatMessage that created it. The message field
     * is set separately and must be set before toggleSeenByText, which reads its posting time.
     */
    public class ChatMessageViewHolder extends RecyclerView.ViewHolder
    {
        public ViewGroup container;
        public TextView messageView;
        public ProfileImageView avatar;

        public ChatMessage message;
        public TextView seenByView = null;
        /**
         * These flags guard the add methods so that binding again does not stack duplicate labels.
         */
        private boolean topAdded = false;
        private boolean bottomAdded = false;
        private boolean seenVisible = false;
        private boolean dateAdded = false;

        ChatMessageViewHolder(ViewGroup view)
        {
            super(view);
            container = view;
            messageView = view.findViewById(R.id.item_chatmsg_message_other);
            avatar = container.findViewById(R.id.chat_other_profile_image);
        }

        /**
         * Sizes are in units of 10dp derived from screen density: a 70dp left margin, a 60dp right
         * margin and 10dp right padding. At density 2.0, for example, the unit is 20px and the
         * margins are 140px and 120px. The view is appended to the end of the container and also
         * returned.
         */
        private TextView createTextView(Context ctx, String text)
        {
            float s = ctx.getResources().getDisplayMetrics().density;
            int size = (int)(s * 10);

            TextView result = new TextView(ctx);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(size * 7, 0, size * 6, 0);
            result.setLayoutParams(params);
            result.setText(text);
            result.setPadding(0, 0, size, 0);
            result.setTypeface(ResourcesCompat.getFont(ctx, R.font.quicksand_regular));
            result.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.MidGray, null));
            result.setTextSize(14);
            result.setGravity(Gravity.START);
            container.addView(result);
            return result;
        }

        public void reset()
        {
            // Removing a child shifts the indices after it, so the scan restarts from 0 after each
            // removal. It stops when a full pass finds only the message and seen-by TextViews.
            boolean needsScan = true;
            while (needsScan)
            {
                needsScan = false;
                int childCount = container.getChildCount();
                for (int i = 0; i < childCount; i++)
                {
                    View childView = container.getChildAt(i);
                    if (childView instanceof TextView &&
                            childView != seenByView &&
                            childView != messageView)
                    {
                        container.removeViewAt(i);
                        needsScan = true;
                        break;
                    }
                }
            }
            // seenVisible is left unchanged, as the seen-by view is kept.
            topAdded = bottomAdded = dateAdded = false;
        }

        public void addBottomLabel(Context ctx, String label)
        {
            // Guarded so that a bound holder gets only one bottom label.
            if (bottomAdded)
                return;
            bottomAdded = true;

            float s = ctx.getResources().getDisplayMetrics().density;
            int size = (int)(s * 10);

            TextView msgView = new TextView(ctx);
            msgView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            msgView.setText(label);
            msgView.setPadding(size * 2, size, 0, size);
            msgView.setTypeface(ResourcesCompat.getFont(ctx, R.font.quicksand_regular));
            msgView.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.MidGray, null));
            msgView.setTextSize(14);
            msgView.setGravity(Gravity.START);
            // Placed just under the top label when one exists, otherwise first in the container.
            if (topAdded)
                container.addView(msgView, 1);
            else
                container.addView(msgView, 0);
        }

        public void addDateLabel(Context ctx, String label)
        {
            // Adds at most once until reset.
            if (dateAdded)
                return;
            dateAdded = true;

            createTextView(ctx, label);
        }

        public void addTopLabel(Context ctx, String label)
        {
            if (topAdded)
                return;
            topAdded = true;

            float s = ctx.getResources().getDisplayMetrics().density;
            int size = (int)(s * 10);

            TextView msgView = new TextView(ctx);
            msgView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            msgView.setText(label);
            msgView.setPadding(0, size, 0, size);
            msgView.setTypeface(ResourcesCompat.getFont(ctx, R.font.quicksand_regular));
            msgView.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.MidGray, null));
            msgView.setTextSize(14);
            msgView.setGravity(Gravity.CENTER);
            // Always inserted at index 0, so it sits above any bottom label added earlier.
            container.addView(msgView, 0);
        }

        /**
         * The view's text is the message's relative posting time, computed on the first call only;
         * later calls just flip its visibility.
         */
        public void toggleSeenByText(Context ctx, List<ChatUser> users)
        {
            if (seenByView == null)
            {
                DateUtils dateUtil = DateUtils.INSTANCE;
                String when = dateUtil.formatRelativeTime(ctx.getResources(), message.getTimePosted());

                seenByView = createTextView(ctx, when);
            }

            if (seenVisible)
            {
                seenVisible = false;

                // Collapsing to height 0 keeps the view in the container, so reset and later
                // toggles reuse it.
                ViewGroup.LayoutParams params = seenByView.getLayoutParams();
                params.height = 0;
                seenByView.setLayoutParams(params);
            }
            else
            {
                seenVisible = true;

                ViewGroup.LayoutParams params = seenByView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                seenByView.setLayoutParams(params);
            }
        }
    }

    /**
     * Inflates without attaching to parent, because RecyclerView attaches the holder's view
     * itself.
     */
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.chat_message_other, parent, false);
        return new ChatMessageViewHolder(view);
    }

    public ChatMessage() { super(); }

    public ChatMessage(Integer id, String text, int senderId, String timePosted) {
        super();
        this.id = id;
        this.text = text;
        this.senderId = senderId;
        this.timePosted = timePosted;
        setTimestamp(timePosted);
    }

    /**
     * This constructor takes a Date object instead of a formatted date String
     */
    public ChatMessage(Integer id, String text, int senderId, Date date) {
        super();

        Calendar units = Calendar.getInstance();
        units.setTime(date);

        this.id = id;
        this.text = text;
        this.senderId = senderId;
        // timePosted is derived from the date, so parceling, which writes only the string,
        // restores the same moment.
        this.timePosted = DateUtils.INSTANCE.formatIsoDate(date);
        setTimestamp(date);
    }

    /**
     * Rebuilds messages through the private Parcel constructor.
     */
    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int i) {
            return new ChatMessage[i];
        }
    };
}
