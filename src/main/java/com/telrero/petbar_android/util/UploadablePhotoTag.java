/*
 * Links a profile to a point on a photo, storing the point as fractions of a bounds rectangle, and
 * lets the user drag that point as a dot with a label inside a ConstraintLayout. The view-building
 * constructor inflates the dot and places it, bind attaches the profile and adds the label beside
 * the dot, and onTouch moves both while updating the anchor fractions and the activity's trash
 * icon. Only profileId, anchorX, anchorY and user are written to JSON or a Parcel; the transient
 * fields hold view and drag state. bind with a non-null activity uses dotView and container, so it
 * needs the view-building constructor to have run first.
 */
package com.telrero.petbar_android.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;

import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.CameraPreviewActivity;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.view.ProfileImageView;

import java.io.Serializable;

public class UploadablePhotoTag implements View.OnTouchListener, Serializable, Parcelable {

    // profileId is used in serialization, everywhere else use this.user.getId()
    @com.squareup.moshi.Json(name = "profileId")
    public int profileId;

    // anchor position as a fraction of bounds size,
    // relative to bounds' left,top
    @com.squareup.moshi.Json(name = "anchorX")
    public double anchorX;
    @com.squareup.moshi.Json(name = "anchorY")
    public double anchorY;

    @com.squareup.moshi.Json(name = "user")
    public Profile user;

    // not included in JSON
    private transient CameraPreviewActivity activity =null;
    private transient ConstraintLayout container =null;
    private transient ImageView dotView =null;
    private transient ViewGroup labelView =null;
    private transient Rect bounds =null;
    private transient boolean dragging = false;
    /**
     * Id of the pointer that started the drag; MOVE events only follow this pointer, so a second
     * finger does not move the dot.
     */
    private transient int pointerId = 0;
    /**
     * Finger position at ACTION_DOWN in container coordinates, paired with the dot's margins at
     * that moment so each later position is the start margin plus the finger's travel.
     */
    private transient float touchStartX = 0.0f;
    private transient float touchStartY = 0.0f;
    private transient int startLeftMargin = 0;
    private transient int startTopMargin = 0;
    /**
     * Edges of the imageView passed to the constructor, used for the delete-zone test rather than
     * for the anchor fractions, which use bounds.
     */
    private transient int boundsLeft;
    private transient int boundsRight;
    private transient int boundsTop;
    private transient int boundsBottom;
    private transient boolean inDeleteZone = false;

    public UploadablePhotoTag(int profileId, double anchorX, double anchorY) {
        this.profileId = profileId;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; a restored tag has no views until
     * the view-building constructor path is used.
     */
    protected UploadablePhotoTag(Parcel in) {
        profileId = in.readInt();
        anchorX = in.readDouble();
        anchorY = in.readDouble();
        user = in.readParcelable(Profile.class.getClassLoader());
    }

    public static final Creator<UploadablePhotoTag> CREATOR = new Creator<UploadablePhotoTag>() {
        @Override
        public UploadablePhotoTag createFromParcel(Parcel in) {
            return new UploadablePhotoTag(in);
        }

        @Override
        public UploadablePhotoTag[] newArray(int size) {
            return new UploadablePhotoTag[size];
        }
    };

    public UploadablePhotoTag(CameraPreviewActivity activity, ImageView imageView, ConstraintLayout container, Rect bounds, float x, float y) {
        this.activity = activity;
        this.container = container;
        this.bounds = bounds;

        // Delete-zone edges are taken from the image view's position in its parent at construction
        // time and are not updated afterwards.
        boundsLeft = imageView.getLeft();
        boundsRight = boundsLeft + imageView.getWidth();
        boundsTop = imageView.getTop();
        boundsBottom = boundsTop + imageView.getHeight();

        // Create anchor view using LayoutInflater, give it an Id and add it to container
        Resources res = activity.getResources();
        int dotSize = res.getDimensionPixelSize(R.dimen.tagDotSize);
        // Inflated with no parent, so its layout params are set explicitly below.
        dotView = (ImageView) activity.getLayoutInflater().inflate(R.layout.view_tag_dot, null);
        dotView.setId(View.generateViewId());
        dotView.setLayoutParams(new ConstraintLayout.LayoutParams(dotSize, dotSize));
        dotView.setOnTouchListener(this);
        this.container.addView(dotView);

        // Pin dot view to the container's top left, then position it at (x,y) in pixels
        ConstraintSet set = new ConstraintSet();
        // Cloning first keeps the constraints of the container's other children; applying a fresh
        // set would drop them.
        set.clone(this.container);
        set.connect(dotView.getId(), ConstraintSet.START, this.container.getId(), ConstraintSet.START);
        set.connect(dotView.getId(), ConstraintSet.TOP, this.container.getId(), ConstraintSet.TOP);
        set.applyTo(this.container);

        setAnchorPosition(x, y);
    }

    // x, y in pixels
    public void setAnchorPosition(double x, double y) {
        // Update anchor position
        anchorX = (x - bounds.left) / (bounds.right - bounds.left);
        // Values are not clamped, so a point outside bounds gives a fraction below 0 or above 1;
        // for example top 50, bottom 450 and y 150 give anchorY 0.25.
        anchorY = (y - bounds.top) / (bounds.bottom - bounds.top);

        // Position dot view appropriately
        Resources res = activity.getResources();
        // Subtracting half the dot size centres the dot on (x, y); for x 300 and a half size of
        // 12, the start margin is 288.
        int halfSize = res.getDimensionPixelSize(R.dimen.tagDotHalfSize);
        ConstraintSet set = new ConstraintSet();
        set.clone(container);
        set.setMargin(dotView.getId(), ConstraintSet.START, (int) (x) - halfSize);
        set.setMargin(dotView.getId(), ConstraintSet.TOP, (int) (y) - halfSize);
        set.applyTo(container);
    }

    // clamp anchor position to bounds
    public void clampAnchor() {
        // Only the stored fractions change, not the dot's on-screen margins; for example -0.2
        // becomes 0.0 and 1.3 becomes 1.0.
        anchorX = androidx.core.math.MathUtils.clamp(anchorX, 0.0, 1.0);
        anchorY = androidx.core.math.MathUtils.clamp(anchorY, 0.0, 1.0);
    }

    public void detach() {
        ConstraintSet set = new ConstraintSet();
        set.clone(container);
        // Constraints are cleared before removal so the applied set no longer refers to these ids;
        // labelView is null when bind never built a label.
        set.clear(dotView.getId());
        if (labelView != null) {
            set.clear(labelView.getId());
        }
        set.applyTo(container);
        container.removeView(dotView);
        if (labelView != null) {
            container.removeView(labelView);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking drops the pointer-index bits so multi-touch events compare equal to the plain
        // action constants.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Only ACTION_DOWN can start a drag; any other event arriving when no drag is active is
        // not consumed.
        if (action != MotionEvent.ACTION_DOWN && !dragging) {
            return false;
        }

        boolean nowInDeleteZone;

        // if user is null dont do anything
        if (user==null){
            // Without a bound profile the tag ignores touches, so no drag begins.
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                activity.setTrashVisible(true);
                pointerId = event.getPointerId(0);
                // getLeft plus the view-relative x gives the container coordinate; this works
                // whether the touch lands on the dot or on the label, since both use this
                // listener.
                touchStartX = view.getLeft() + event.getX(0);
                touchStartY = view.getTop() + event.getY(0);
                // The start margins always come from the dot, so dragging the label moves the dot
                // by the same amount.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) dotView.getLayoutParams();
                startLeftMargin = params.leftMargin;
                startTopMargin = params.topMargin;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                activity.setTrashVisible(false);

                // UP reads pointer index 0, not the tracked id. The tag is removed when this point
                // falls outside filterView's capture bounds.
                float x = view.getLeft() + event.getX(0) - touchStartX + startLeftMargin;
                float y = view.getTop() + event.getY(0) - touchStartY + startTopMargin;
                if (activity.filterView.isOutside(x, y)) {
                    activity.removeTag(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final int pointerCount = event.getPointerCount();
                for (int p = 0; p < pointerCount; p++) {
                    if (event.getPointerId(p) == pointerId) {

                        // Finger travel since ACTION_DOWN; for example a start margin of 288 and
                        // 40 pixels of rightward travel give newX 328.
                        int newLeft = view.getLeft() + (int) (event.getX(p) - touchStartX);
                        int newTop = view.getTop() + (int) (event.getY(p) - touchStartY);

                        int newX = newLeft + startLeftMargin;
                        int newY = newTop + startTopMargin;

                        int halfSize = view.getResources().getDimensionPixelSize(R.dimen.tagDotHalfSize);
                        // Adding halfSize here cancels the subtraction in setAnchorPosition, so
                        // the dot's margin becomes exactly newX and newY.
                        setAnchorPosition(newX + halfSize, newY + halfSize);

                        // Position label relative to dot
                        ConstraintSet set = new ConstraintSet();
                        set.clone(container);
                        Resources res = view.getResources();
                        int dotSize = res.getDimensionPixelSize(R.dimen.tagDotSize);
                        if (labelView != null) {
                            // The label sits to the right of the dot in the left half and to the
                            // left in the right half; the opposite constraint is cleared first so
                            // the label is never held by both sides.
                            if (anchorX < 0.5) {
                                set.clear(labelView.getId(), ConstraintSet.END);
                                set.connect(labelView.getId(), ConstraintSet.START, dotView.getId(), ConstraintSet.END);
                                set.setMargin(labelView.getId(), ConstraintSet.START, dotSize);
                            } else {
                                set.clear(labelView.getId(), ConstraintSet.START);
                                set.connect(labelView.getId(), ConstraintSet.END, dotView.getId(), ConstraintSet.START);
                                set.setMargin(labelView.getId(), ConstraintSet.END, dotSize);
                            }
                        }
                        set.applyTo(container);

                        // The dot's centre is tested against the image-view edges, using strict
                        // comparisons, so a centre lying exactly on an edge counts as outside.
                        int centerX = newX + (dotSize / 2);
                        int centerY = newY + (dotSize / 2);
                        nowInDeleteZone = (centerX > boundsLeft && centerX < boundsRight
                                && centerY > boundsTop && centerY < boundsBottom);

                        // The trash icon is changed only when the zone state flips, not on every
                        // move event.
                        if (nowInDeleteZone != inDeleteZone) {
                            int newDrawable = (nowInDeleteZone) ?
                                    R.drawable.delete_icon_red : R.drawable.delete_icon;
                            activity.setTrashIcon(newDrawable);
                        }

                        // Kept between events so the next move can detect a transition.
                        inDeleteZone = nowInDeleteZone;
                    }
                }
                break;
        }

        return true;
    }

    public static class JsonAdapter {
        @com.squareup.moshi.ToJson
        public String toJson(Profile profile) {
            return "";
        }
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor, or fields are read back into the wrong
        // places.
        dest.writeInt(profileId);
        dest.writeDouble(anchorX);
        dest.writeDouble(anchorY);
        dest.writeParcelable(user, 0);
    }

    // Binds the profile and sets up the label view
    public void bind(Activity activity, Profile profile) {
        this.user = profile;
        // profileId is refreshed from the profile so the serialized id follows the bound user.
        this.profileId = profile.getId();

        // With a null activity only the data is bound and no views are touched, which suits tags
        // that have no dot.
        if (activity == null) {
            return;
        }

        // A profile type of 2 picks the orange drawable and any other type picks pink; the same
        // resource also becomes the label background.
        int colorId = (user.getType()==2) ? R.drawable.dot_orange : R.drawable.dot_pink;
        Drawable dot = ResourcesCompat.getDrawable(activity.getResources(), colorId, null);
        dotView.setImageDrawable(dot);

        Drawable label = ResourcesCompat.getDrawable(activity.getResources(), colorId, null);

        Resources res = activity.getResources();
        int labelWidth = res.getDimensionPixelSize(R.dimen.tagLabelWidth);
        labelView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.view_tag_label, null);
        // A new id is generated on every bind, so the constraints below refer to this label only.
        labelView.setId(View.generateViewId());
        labelView.setLayoutParams(new ConstraintLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        labelView.setBackground(label);

        ProfileImageView profileImage = labelView.findViewById(R.id.prof_image);
        profileImage.loadThumbnail(profile.getProfilePicture(), profile.getType());

        TextView userName = labelView.findViewById(R.id.user_name);
        userName.setText(profile.getProfileName());

        TextView fullName = labelView.findViewById(R.id.full_name);
        fullName.setText(profile.getFullName());

        int dotSize = res.getDimensionPixelSize(R.dimen.tagDotSize);

        // The label shares this listener, so dragging the label moves the dot through onTouch.
        labelView.setOnTouchListener(this);

        this.container.addView(labelView);

        ConstraintSet set = new ConstraintSet();
        set.clone(this.container);
        // Tying the label's top and bottom to the dot's centres it vertically on the dot.
        set.connect(labelView.getId(), ConstraintSet.TOP, dotView.getId(), ConstraintSet.TOP);
        set.connect(labelView.getId(), ConstraintSet.BOTTOM, dotView.getId(), ConstraintSet.BOTTOM);
        // Same side rule as during a drag, so a tag anchored at 0.7 shows its label to the left of
        // the dot.
        if (anchorX < 0.5) {
            set.connect(labelView.getId(), ConstraintSet.START, dotView.getId(), ConstraintSet.END);
            set.setMargin(labelView.getId(), ConstraintSet.START, dotSize);
        } else {
            set.connect(labelView.getId(), ConstraintSet.END, dotView.getId(), ConstraintSet.START);
            set.setMargin(labelView.getId(), ConstraintSet.END, dotSize);
        }

        set.applyTo(this.container);
    }
}
