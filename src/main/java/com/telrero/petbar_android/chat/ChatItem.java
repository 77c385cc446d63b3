/*
 * Common base for items in a chat conversation. It holds read and delivery flags and a
 * minute-precision timestamp. Static helpers turn a sender id and a participant list into display
 * text. Subclasses fill the timestamp through setTimestamp, and TimeStamp.isAtLeastHourAfter
 * compares two such stamps. getSeenByText returns a plain seen label for two-person chats and a
 * list or count of other readers for larger chats.
 */
package com.telrero.petbar_android.chat;

import android.content.res.Resources;
import android.os.Parcelable;

import com.telrero.petbar_android.R;
import com.telrero.petbar_android.util.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public abstract class ChatItem implements Serializable, Parcelable
{
    public boolean isRead = false;
    public boolean isDelivered = false;

    public abstract int getId();
    public abstract int getSenderId();
    public abstract int getViewType();

    /**
     * Null until a subclass calls setTimestamp.
     */
    public TimeStamp timeStamp = null;

    /**
     * An inner class, so each stamp keeps a reference to its ChatItem; its fields hold calendar
     * values in the device's default time zone.
     */
    public class TimeStamp
    {
        private int year;
        private int month;
        private int day;

        private int hour;
        private int minute;

        private TimeStamp(Calendar calendar)
        {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }

        /**
         * Rebuilds the stored date at midnight UTC and divides by milliseconds per day, giving a
         * day count since the epoch that ignores the local clock and DST.
         */
        private long dayNumber()
        {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.clear();
            cal.set(year, month, day);
            return cal.getTimeInMillis() / 86400000L;
        }

        // Calendar days are compared exactly, then hours and minutes
        public boolean isAtLeastHourAfter(TimeStamp then)
        {
            int daysDiff = (int) (dayNumber() - then.dayNumber());
            // Two or more calendar days later is always at least an hour; a "then" that is later
            // than this stamp is never.
            if(daysDiff > 1)
                return true;
            if(daysDiff < 0)
                return false;

            // Example: then 23:30 and this 00:20 on the next day give 1440 - 1380 - 10 = 50
            // minutes, so the result is false.
            int differenceInMinutes = daysDiff * 1440 +
                    (hour - then.hour) * 60 +
                    (minute - then.minute);
            if(differenceInMinutes < 60)
                return false;
            return true;
        }
    }

    void setTimestamp(String timeString)
    {
        // Parsed with DateUtils, then split into fields in the device's default time zone.
        Date date = DateUtils.INSTANCE.parseIsoDate(timeString);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        timeStamp = new TimeStamp(cal);
    }
    void setTimestamp(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        timeStamp = new TimeStamp(cal);
    }

    /**
     * Linear search by user id; a sender who is not in the list gets a placeholder string.
     */
    public static String getSenderName(Resources res, List<ChatUser> users, int senderId)
    {
        for(ChatUser user : users)
        {
            if(user.getUserId() == senderId)
                return user.getUsername();
        }
        return res.getString(R.string.placeholder_user_not_in_chat);
    }

    public static String getSeenByText(Resources res, int senderId, int myId, int forMessage, List<ChatUser> users)
    {
        // With exactly two participants, the other person is whichever entry is not the sender.
        // The result is the plain seen text only if that person's last read message is forMessage.
        if(users.size() - 1 == 1)
        {
            int otherIndex = users.get(0).getUserId() == senderId ? 1 : 0;
            ChatUser otherUser = users.get(otherIndex);
            if(otherUser.getLastRead() == forMessage)
                return res.getString(R.string.text_seen);

            return null;
        }

        // Stays -1 when myId is absent from users, in which case no reader is excluded by account.
        int myAccountId = -1;
        for (ChatUser user : users)
        {
            if (user.getUserId() == myId)
            {
                myAccountId = user.getAccountId();
                break;
            }
        }

        List<ChatUser> validUsers = new ArrayList<>();
        for(ChatUser user : users)
        {
            // Readers exclude the sender and anyone who shares the viewer's account.
            if(user.getUserId() != senderId &&
                    user.getAccountId() != myAccountId &&
                    user.getLastRead() == forMessage)
            {
                validUsers.add(user);
            }
        }

        if(validUsers.size() == 0)
            return null;

        // Four or more readers collapse to a count; up to three are listed by name.
        if(validUsers.size() > 3)
            return res.getString(R.string.text_seen_by_x_users, validUsers.size());

        // For two readers the result is the seen-by prefix followed by both usernames, separated
        // by ", ".
        StringBuilder builder = new StringBuilder(res.getString(R.string.text_seen_by) + validUsers.get(0).getUsername());
        int last = validUsers.size();
        for(int i = 1; i < last; i++)
        {
            builder.append(", ");
            builder.append(validUsers.get(i).getUsername());
        }

        return builder.toString();
    }
}
