/*
 * Lists reminders in a RecyclerView and lets the user swipe one away to mark it reminded, with a
 * snackbar that offers undo. Past reminders are greyed and show a tick, and tapping a row opens
 * the reminder editor. A swipe removes the item locally and sets the undoable flag, while undo
 * puts the reminder back and clears the flag. When the snackbar is dismissed, the API call is made
 * only if the flag is still set.
 */
package com.telrero.petbar_android.adapters;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.google.android.material.snackbar.Snackbar;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.SwipeTouchCallback;
import com.telrero.petbar_android.activity.ReminderEditActivity;
import com.telrero.petbar_android.pojos.Reminder;
import com.telrero.petbar_android.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ReminderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeTouchCallback.SwipeListener {

    /**
     * Holds the views of one reminder row; foreground is the layout inside the row that
     * getForeground hands out.
     */
    public class ReminderViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        ImageView tickImage;

        private ViewGroup foreground;

        public View getForeground() {
            return foreground;
        }

        private ReminderViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.text_reminder_title);
            description = v.findViewById(R.id.text_reminder_desc);
            tickImage = v.findViewById(R.id.tick_image);
            foreground = v.findViewById(R.id.lyt_foreground);
        }
    }

    /**
     * Items are typed as Object, and only Reminder entries are bound or deleted. getItemCount() reads the
     * size while holding this list's lock.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Provides the activity used for resources and navigation, and the markReminded API call.
     */
    private ApiHandler presenter;
    /**
     * Used as the parent view for the undo snackbar.
     */
    private RecyclerView recyclerView;
    /**
     * Set by removeItem and cleared by restoreItem, and read by the snackbar's dismiss callback to
     * decide whether to call the API; one flag serves every swipe, so it holds the state of the
     * latest remove or restore.
     */
    private boolean undoable = false;
    private Resources resources;

    public ReminderAdapter(ApiHandler presenter, RecyclerView rv) {
        this.presenter = presenter;
        this.recyclerView = rv;
        // Resources are taken once from the presenter's activity and reused for colours and
        // strings.
        this.resources = presenter.activity.getResources();

        //set up extra swipe listener (swipe to the left)
        SwipeTouchCallback touchHelper = new SwipeTouchCallback(0, 4, this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelper);
        // The callback was given this adapter as its listener, which is how swipes on rv reach
        // onSwiped.
        itemTouchHelper.attachToRecyclerView(rv);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_reminder, viewGroup, false);
        return new ReminderAdapter.ReminderViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        Object item = items.get(pos);
        // Only Reminder items are bound; any other object leaves the holder as it was.
        if (item instanceof Reminder) {
            Reminder reminder = (Reminder) item;
            ReminderAdapter.ReminderViewHolder vh = (ReminderAdapter.ReminderViewHolder) holder;

            // The reminder's SQL date string is formatted for display, and the same string decides
            // through isPast whether the row is read-only.
            final String s = DateUtils.INSTANCE.formatReminderTime(resources, reminder.getSqlDateString(), true);
            vh.title.setText(reminder.getTitle());
            vh.description.setText(s);
            boolean readonly = DateUtils.INSTANCE.isPast(reminder.getSqlDateString());
            // Past reminders get the grey title and a visible tick, and upcoming ones get the dark
            // title and no tick.
            int resid = readonly ? R.color.MidGray : R.color.Charcoal;
            vh.title.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(resources, resid, null));
            vh.tickImage.setVisibility(readonly ? View.VISIBLE : View.GONE);

            //set up click listener
            vh.itemView.setOnClickListener(v -> {
                //edit reminder
                Intent intent = new Intent(presenter.activity, ReminderEditActivity.class);
                // Opens the editor with an intent built for this reminder.
                presenter.activity.startActivity(ReminderEditActivity.createIntentWithReminder(presenter.activity, reminder));
            });
        }
    }



    @Override
    public int getItemCount() {
        synchronized (items) {
            return items.size();
        }
    }

    public void clearItems() {
        // Size is read before clearing because the removal notice needs the old count; e.g. 4
        // items give a removed range starting at 0 with count 4.
        int size = items.size();
        items.clear();
        this.notifyItemRangeRemoved(0, size);
    }

    /**
     * Returns the live backing list, not a copy, so callers that change it must notify the adapter
     * themselves.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder d0, int i, int i1) {
        if (d0 instanceof ReminderViewHolder) {
            // get the removed item name to display it in snack bar
            int index = d0.getAdapterPosition();
            Object item = items.get(index);
            if (!(item instanceof Reminder)) return;
            final Reminder reminder = (Reminder) item;

            // backup of removed item for undo purpose
            final int deletedIndex = index;

            // remove the item from recycler view
            removeItem(index);

            // show snack bar with Undo option
            String deletedReminder = LayoutHelper.ellipsize(reminder.getTitle(),30);

            // Duration 0 is Snackbar.LENGTH_LONG.
            Snackbar snackbar = Snackbar.make(recyclerView,
                    resources.getString(R.string.text_deleted_something, deletedReminder),
                    0);
            // Undo restores the reminder at its old index and clears undoable, so the dismiss
            // callback then skips the API call.
            snackbar.setAction(resources.getString(R.string.btn_undo), view -> {
                // undo is selected, restore the deleted reminder
                restoreItem(reminder, deletedIndex);
            });
            snackbar.setActionTextColor(Color.YELLOW);

            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    //perform actual API request if user not have selected undo
                    if (undoable) {
                        // The completion callback is empty, so the local list stays as it is
                        // whatever the result.
                        presenter.markReminded(reminder.getId(), () -> {
                        });
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {

                }
            });
            snackbar.show();
        }
    }

    private void removeItem(int position) {
        items.remove(position);
        // notify the item removed by position
        // to perform recycler view delete animations
        // NOTE: don't call notifyDataSetChanged()
        notifyItemRemoved(position);
        // Marks a pending removal so the dismiss callback will send it.
        undoable = true;
    }

    private void restoreItem(Reminder value, int position) {
        // Reinserting at the stored index puts the reminder back where it was, provided the list
        // has not shifted since the removal.
        items.add(position, value);
        // notify item added by position
        notifyItemInserted(position);

        undoable = false;
    }
}
