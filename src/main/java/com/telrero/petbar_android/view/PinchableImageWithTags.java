/*
 * Zoomable image view that overlays user tags as dot views with pop-up labels, placed in a
 * separate ConstraintLayout. setTags builds one dot and one label per tag that has a user and
 * records them in parallel lists that share one index. updateTagPositions places the dots by
 * mapping each tag's relative anchor through the zoom matrix, and a zoom listener re-runs it.
 * Tapping a dot toggles its label, and tapping a label opens that user's profile. clearTags
 * removes the views and the listener so setTags can run again.
 */
package com.telrero.petbar_android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;

import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.UploadablePhotoTag;

import pinchzoom.PinchZoomImageView;

import java.util.ArrayList;
import java.util.List;

public class PinchableImageWithTags extends PinchZoomImageView {
  /**
   * Holds only tags that have a user, in the same order as dotViews, labelViews and labelVisible.
   */
  private List<UploadablePhotoTag> tags;
  /**
   * Container width, and container height minus viewOffsetY, captured in setTags; anchors are
   * mapped into this area.
   */
  int viewWidth;
  int viewHeight;
  /**
   * Set by setTags and reset by clearTags; while null, updateTagPositions and clearTags do
   * nothing.
   */
  private ConstraintLayout container = null;
  /**
   * Total letterbox padding per axis, half of it before the image; setTags leaves at most one of
   * the two nonzero.
   */
  private float offsetX = 0;
  private float offsetY = 0;
  private List<ImageView> dotViews = new ArrayList<>();
  private List<ViewGroup> labelViews = new ArrayList<>();
  /**
   * Each entry starts false; toggleLabel flips it and sets the matching label VISIBLE or GONE.
   */
  private List<Boolean> labelVisible = new ArrayList<>();
  /**
   * Kept so clearTags can unregister the same instance; while it is non-null, setTags does not add
   * a second listener.
   */
  private PinchZoomImageView.OnZoomListener layoutListener = null;

  public PinchableImageWithTags(Context context) {
    super(context);
  }

  public PinchableImageWithTags(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PinchableImageWithTags(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  private void toggleLabel(int index) {
    // The index comes from a dot's click listener; the bounds check turns a click arriving after
    // clearTags emptied the lists into a no-op.
    if (index < labelVisible.size()) {
      boolean visible = !labelVisible.get(index);
      labelVisible.set(index, visible);
      labelViews.get(index).setVisibility(visible ? VISIBLE : GONE);
    }
  }

  private void updateTagPositions() {
    if (container == null) return;
    if (tags == null) return;

    Matrix m = this.getZoomMatrix(null);
    int dotSize = getResources().getDimensionPixelSize(R.dimen.tagDotSize);
    // All edits go to one clone of the container's constraints and are applied together at the
    // end.
    ConstraintSet set = new ConstraintSet();
    set.clone(container);

    for (int index = 0; index < dotViews.size(); index += 1) {
      UploadablePhotoTag tag = tags.get(index);

      int w = viewWidth;
      int h = viewHeight;
      // Example: a 1080-wide view with offsetX 80 places tag.anchorX 0 at 40 and tag.anchorX 1 at 1040, so the
      // dot stays inside the letterboxed image.
      int xPos = (int)(0.5f * offsetX + (w - offsetX) * tag.anchorX);
      // Same rule on the vertical axis with offsetY.
      int yPos = (int)(0.5f * offsetY + (h - offsetY) * tag.anchorY);
      float[] srcCoords = new float[] {
        xPos,
        yPos
      };
      m.mapPoints(srcCoords);
      // Shifts by half the dot size so the dot's center, not its corner, lands on the mapped
      // point.
      srcCoords[0] -= dotSize / 2;
      srcCoords[1] -= dotSize / 2;
      // push dots that fall outside the view far off-screen
      if (srcCoords[0] < 0) {
        srcCoords[0] = 16384.0f;
      }
      // Each axis is checked separately and only for negative values, so a point past the right or
      // bottom edge keeps its computed margin.
      if (srcCoords[1] < 0) {
        srcCoords[1] = 16384.0f;
      }

      View dotView = dotViews.get(index);
      set.setMargin(dotView.getId(), ConstraintSet.START, (int)srcCoords[0]);
      set.setMargin(dotView.getId(), ConstraintSet.TOP, (int)srcCoords[1]);
      View labelView = labelViews.get(index);
      // Tags in the left half get their label to the right of the dot, and the others to the left;
      // clearing the opposite side first keeps a label from being tied on both sides.
      if (tags.get(index).anchorX < 0.5) {
        set.clear(labelView.getId(), ConstraintSet.END);
        set.connect(labelView.getId(), ConstraintSet.START,
          dotView.getId(), ConstraintSet.END);
        set.setMargin(labelView.getId(), ConstraintSet.START, dotSize);
      } else {
        set.clear(labelView.getId(), ConstraintSet.START);
        set.connect(labelView.getId(), ConstraintSet.END,
          dotView.getId(), ConstraintSet.START);
        set.setMargin(labelView.getId(), ConstraintSet.END, dotSize);
      }
    }

    set.applyTo(container);
  }

  private void openProfile(AppContainerActivity activity, Profile profile) {
    activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(profile));
  }

  /**
   * Removes any views that were added to the container.
   */
  public void clearTags() {
    // If setTags added no views, for example because no tag had a user, this returns before
    // container is nulled and the listener removed.
    if (container == null) return;
    if (dotViews.size() == 0) return;
    if (labelViews.size() == 0) return;

    ConstraintSet set = new ConstraintSet();
    set.clone(container);
    for (View dot : dotViews) {
      set.clear(dot.getId());
      container.removeView(dot);
    }
    for (View label : labelViews) {
      set.clear(label.getId());
      container.removeView(label);
    }
    set.applyTo(container);
    // Nulling container and emptying the lists lets setTags run again and makes updateTagPositions
    // a no-op until then.
    container = null;
    dotViews.clear();
    labelViews.clear();
    labelVisible.clear();

    if (layoutListener != null) {
      removeOnZoomListener(layoutListener);
      layoutListener = null;
    }
  }

  public void setTags(
    AppContainerActivity activity,
    ConstraintLayout parent,
    int imgWidth,
    int imgHeight,
    List<UploadablePhotoTag> tags,
    int viewOffsetY
  ) {
    // Runs only while no dots exist, so a repeat call without clearTags is ignored.
    if (dotViews.size() > 0) return;
    if (parent == null) return;
    if (tags == null) return;

    container = parent;
    this.tags = new ArrayList<>();

    // offsets needed to pad to center of view
    offsetX = 0;
    offsetY = 0;
    viewWidth = parent.getWidth();
    viewHeight = parent.getHeight() - viewOffsetY;
    // Example: a 1080x1920 area showing a 1000x1000 image has view ratio 0.5625 below image ratio
    // 1, so offsetY = 1920 - 1080 = 840. A zero image or view height skips this and leaves both
    // offsets at 0.
    if (imgHeight > 0 && viewHeight > 0) {
      float imgAspectRatio = imgWidth / (float)imgHeight;
      float viewAspectRatio = viewWidth / (float)viewHeight;
      if (viewAspectRatio > imgAspectRatio) {
        offsetX = viewWidth - viewHeight * imgAspectRatio;
      } else {
        offsetY = viewHeight - viewWidth / imgAspectRatio;
      }
    }

    for (int index = 0; index < tags.size(); index += 1) {
      UploadablePhotoTag tag = tags.get(index);
      // Tags without a user get no dot, no label and no list entry.
      if (tag.user == null) continue;

      // Users of type 2 get the orange drawable and all others the pink one; the same drawable
      // also backs the label.
      int dotImageId = tag.user.getType() == 2
        ? R.drawable.dot_orange
        : R.drawable.dot_pink;
      int dotSize = activity.getResources().getDimensionPixelSize(R.dimen.tagDotSize);
      Drawable dotDrawable = ResourcesCompat.getDrawable(
        activity.getResources(),
        dotImageId,
        null
      );
      // Inflated with no parent, so explicit layout params are set before the view is added to the
      // container.
      ImageView dotView = (ImageView)activity.getLayoutInflater().inflate(
        R.layout.view_tag_dot,
        null
      );

      // A generated id lets ConstraintSet address each dot and label.
      dotView.setId(View.generateViewId());
      ConstraintLayout.LayoutParams layout =
        new ConstraintLayout.LayoutParams(dotSize, dotSize);
      layout.setMargins(0, 0, 0, 0);
      dotView.setLayoutParams(layout);
      dotView.setBackground(dotDrawable);
      parent.addView(dotView);
      // The dot is pinned to the container's top-start corner; its real position comes from the
      // margins set in updateTagPositions.
      ConstraintSet set = new ConstraintSet();
      set.clone(parent);
      set.connect(
        dotView.getId(),
        ConstraintSet.START,
        parent.getId(),
        ConstraintSet.START
      );
      set.connect(
        dotView.getId(),
        ConstraintSet.TOP,
        parent.getId(),
        ConstraintSet.TOP
      );
      set.applyTo(parent);

      Resources res = activity.getResources();
      int labelWidth = res.getDimensionPixelSize(R.dimen.tagLabelWidth);
      Drawable labelDrawable = ResourcesCompat.getDrawable(
        res,
        dotImageId,
        null
      );
      ViewGroup labelView = (ViewGroup)activity.getLayoutInflater().inflate(
        R.layout.view_tag_label,
        null
      );
      labelView.setId(View.generateViewId());
      layout = new ConstraintLayout.LayoutParams(
        labelWidth,
        ConstraintLayout.LayoutParams.WRAP_CONTENT
      );
      layout.setMargins(0, 0, 0, 0);
      labelView.setLayoutParams(layout);
      labelView.setBackground(labelDrawable);

      ((ProfileImageView)labelView.findViewById(R.id.prof_image)).loadThumbnail(
        tag.user.getProfilePicture(),
        tag.user.getType()
      );
      ((TextView)labelView.findViewById(R.id.user_name)).setText(
        tag.user.getProfileName()
      );
      ((TextView)labelView.findViewById(R.id.full_name)).setText(
        tag.user.getFullName()
      );

      container.addView(labelView);
      set = new ConstraintSet();
      set.clone(parent);
      dotSize = activity.getResources().getDimensionPixelSize(R.dimen.tagDotSize);
      // Tying the label's top and bottom to the dot centers it vertically on the dot.
      set.connect(
        labelView.getId(),
        ConstraintSet.TOP,
        dotView.getId(),
        ConstraintSet.TOP
      );
      set.connect(
        labelView.getId(),
        ConstraintSet.BOTTOM,
        dotView.getId(),
        ConstraintSet.BOTTOM
      );
      if (tag.anchorX < 0.5) {
        set.connect(
          labelView.getId(),
          ConstraintSet.START,
          dotView.getId(),
          ConstraintSet.END
        );
        set.setMargin(labelView.getId(), ConstraintSet.START, dotSize);
      } else {
        set.connect(
          labelView.getId(),
          ConstraintSet.END,
          dotView.getId(),
          ConstraintSet.START
        );
        set.setMargin(labelView.getId(), ConstraintSet.END, dotSize);
      }
      set.applyTo(parent);

      // Read before the add below, so it equals this dot's index in dotViews and in labelVisible.
      int finalIndex = dotViews.size();
      dotView.setOnClickListener((v) -> toggleLabel(finalIndex));
      labelView.setOnClickListener((v) -> openProfile(activity, tag.user));
      this.tags.add(tag);
      dotViews.add(dotView);
      labelViews.add(labelView);
      labelVisible.add(false);
      // Repositions every dot after each addition, so dots added earlier are placed again too.
      updateTagPositions();
    }

    // Registered only once; clearTags unregisters it and resets the field.
    if (layoutListener == null) {
      layoutListener = (v) -> updateTagPositions();
      addOnZoomListener(layoutListener);
    }
  }
}
