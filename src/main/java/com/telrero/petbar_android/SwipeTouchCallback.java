/*
 * Drives RecyclerView swipe gestures so that only a row's foreground view moves while whatever
 * lies behind it stays in place. getItemView picks that foreground from the known view-holder
 * types, and the drawing, clearing and selection hooks pass it to ItemTouchHelper's default UI
 * helper. A completed swipe is handed to the SwipeListener with its direction and adapter
 * position.
 */
package com.telrero.petbar_android;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.adapters.CoOwnerAdapter2;
import com.telrero.petbar_android.adapters.CommentAdapter;
import com.telrero.petbar_android.adapters.ReminderAdapter;
import com.telrero.petbar_android.adapters.UserListAdapter;
import com.telrero.petbar_android.feed.ProfileViewHolder;

public class SwipeTouchCallback extends ItemTouchHelper.SimpleCallback
{
    /**
     * Called once for each completed swipe.
     */
    private SwipeListener listener;

    public SwipeTouchCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    //this returns the swiping view from the different view holders
    private View getItemView(RecyclerView.ViewHolder viewHolder)
    {
        // Holders of any other type yield null, and the hooks below then do nothing, so such rows
        // are not moved by the gesture.
        if (viewHolder instanceof CommentAdapter.CommentViewHolder) {
            return ((CommentAdapter.CommentViewHolder) viewHolder).foreground;
        } else if (viewHolder instanceof UserListAdapter.UserViewHolder) {
            return ((UserListAdapter.UserViewHolder) viewHolder).getForeground();
        } else if (viewHolder instanceof ReminderAdapter.ReminderViewHolder) {
            return ((ReminderAdapter.ReminderViewHolder) viewHolder).getForeground();
        } else if (viewHolder instanceof CoOwnerAdapter2.ProfileViewHolder) {
            return ((CoOwnerAdapter2.ProfileViewHolder) viewHolder).getForegroundView();
        } else if (viewHolder instanceof ProfileViewHolder) {
            return ((ProfileViewHolder) viewHolder).getForeground();
        }
        return null;
    }

    @Override
    public int convertToAbsoluteDirection(int dragFlags, int swipeFlags)
    {
        // Only delegates to the base class, which maps start and end flags to left and right
        // according to layout direction.
        return super.convertToAbsoluteDirection(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Reports every move as accepted but reorders nothing; item order stays with the adapter.
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        // Resets the foreground's translation when the gesture ends or is cancelled, so a recycled
        // holder does not reappear shifted.
        View view = getItemView(viewHolder);

        if(view != null)
            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(view);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read at swipe time and can be RecyclerView.NO_POSITION if the item has
        // already left the adapter's data.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        View view = getItemView(viewHolder);

        // The default helper translates the foreground by dX and dY; the base implementation is
        // not called, so the whole item view stays put.
        if(view != null)
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        View view = getItemView(viewHolder);

        if(view != null)
            ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
    {
        // ItemTouchHelper passes null when the selection is released, hence the check.
        if (viewHolder != null)
        {
            View view = getItemView(viewHolder);

            if(view != null)
                ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(view);
        }
    }


    @FunctionalInterface
    public interface SwipeListener
    {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
