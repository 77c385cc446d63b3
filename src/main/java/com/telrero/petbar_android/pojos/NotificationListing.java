/*
 * Holds one notification and turns its integer type into display text, row decorations and a
 * navigation action, with fields mapped for Gson by their serialized names. getHeaderText and
 * getContentText pick a localized format by type and fill it from titleArgs and bodyArgs, falling
 * back to the raw title and body for unknown types. hasExtraImage, hasFromProfileImage and
 * getViewType tell a list which row parts to show, and the inner MainViewHolder holds those row
 * views and adds or removes an extra image or button. takeAction opens a fragment in
 * AppContainerActivity chosen by type. Instances travel as Serializable or as a Parcelable whose
 * write and read orders must match field for field.
 */
package com.telrero.petbar_android.pojos;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.fragments.CoOwnerInviteListFragment;
import com.telrero.petbar_android.fragments.PetbarTvFragment;
import com.telrero.petbar_android.fragments.PostDetailFragment;
import com.telrero.petbar_android.fragments.ProfileDetailFragment;
import com.telrero.petbar_android.fragments.UserListFragment;
import com.telrero.petbar_android.util.DateUtils;
import com.telrero.petbar_android.view.ProfileImageView;

import java.io.Serializable;

public class NotificationListing implements Serializable, Parcelable {



   /**
    * Used by the platform to rebuild instances from a parcel; each one is read by the Parcel
    * constructor below, so it depends on writeToParcel's order.
    */
   public static final Parcelable.Creator<NotificationListing> CREATOR = new Parcelable.Creator<NotificationListing>() {


      @SuppressWarnings({
         "unchecked"
      })
      @Override
      public NotificationListing createFromParcel(Parcel in) {
         return new NotificationListing(in);
      }

      @Override
      public NotificationListing[] newArray(int size) {
         // Returns an array of nulls of the requested size, as the Parcelable contract expects.
         return (new NotificationListing[size]);
      }

   }
   ;
   /**
    * Kept fixed so serialized forms stay compatible across field changes; a field added later
    * deserializes from an older form with its default value.
    */
   private static final long serialVersionUID = -4623619039338569521L;

   /**
    * Values of the type field; the text methods, the row checks and takeAction all branch on them,
    * and any other value, including 0 from an unset type, reaches their default paths.
    */
   public static final int TYPE_FOLLOW_REQUEST = 1;
   public static final int TYPE_FOLLOW_ACCEPT_YOU = 2;
   public static final int TYPE_YOU_ACCEPT_FOLLOW = 3;
   public static final int TYPE_POST_LIKE = 4;
   public static final int TYPE_POST_DISLIKE = 5;
   public static final int TYPE_FOLLOW = 6;
   public static final int TYPE_FEATURED_ON_PETBAR = 7;
   public static final int TYPE_REMINDER = 8;
   public static final int TYPE_PET_INSURANCE = 9;
   public static final int TYPE_COMMENT = 10;
   public static final int TYPE_CHAT_STARTED = 11;
   public static final int TYPE_CHAT_USER_ADDED = 12;
   public static final int TYPE_CHAT_YOU_ADDED = 13;
   public static final int TYPE_CHAT_USER_KICKED = 14;
   public static final int TYPE_CHAT_YOU_KICKED = 15;
   public static final int TYPE_CHAT_USER_LEFT = 16;
   public static final int TYPE_CHAT_NEW_MESSAGE = 17;
   public static final int TYPE_CHAT_RENAME = 18;
   public static final int TYPE_NEW_POST = 19;
   public static final int TYPE_MENTIONED_IN_POST = 20;
   public static final int TYPE_MENTIONED_IN_COMMENT = 21;
   public static final int TYPE_INVITE_CO_OWN = 22;
   public static final int TYPE_REVOKE_CO_OWN = 23;
   public static final int TYPE_ACCEPT_CO_OWN = 24;

   @Expose
   @SerializedName(value = "id")
   private int id;
   @Expose
   @SerializedName(value = "profile")
   private int profile;
   @Expose
   @SerializedName(value = "type")
   private int type;
   @Expose
   @SerializedName(value = "preview")
   private String preview;
   @Expose
   @SerializedName(value = "date")
   private String date;
   @Expose
   @SerializedName(value = "read")
   private boolean read;
   @Expose
   @SerializedName(value = "fromProfileId")
   private int fromProfileId;
   @Expose
   @SerializedName(value = "fromProfileAccountId")
   private int fromProfileAccountId;
   @Expose
   @SerializedName(value = "fromProfileUsername")
   private String fromProfileUsername;
   @Expose
   @SerializedName(value = "fromProfilePicture")
   private String fromProfilePicture;
   @Expose
   @SerializedName(value = "fromToFriend")
   private int fromToFriend;
   @Expose
   @SerializedName(value = "fromToFollow")
   private int fromToFollow;
   @Expose
   @SerializedName(value = "fromFromFriend")
   private int fromFromFriend;
   @Expose
   @SerializedName(value = "fromFromFollow")
   private int fromFromFollow;
   @Expose
   @SerializedName(value = "postId")
   private int postId;
   @Expose
   @SerializedName(value = "commentId")
   private int commentId;
   @Expose
   @SerializedName(value = "reminderId")
   private int reminderId;
   /**
    * Header format arguments; getHeaderText reads only index 0, and a null array makes it return
    * an empty string.
    */
   @Expose
   @SerializedName(value = "titleArgs")
   private String[] titleArgs;
   /**
    * Content format arguments; one or two elements are read depending on type, and takeAction
    * reads index 1 for follow requests and co-ownership changes.
    */
   @Expose
   @SerializedName(value = "bodyArgs")
   private String[] bodyArgs;
   @Expose
   @SerializedName(value = "post")
   private Post post;
   /**
    * Used only by the default branch of getHeaderText, for a type with no constant here; the
    * all-argument constructor leaves it null.
    */
   @Expose
   @SerializedName(value = "title")
   private String title;
   /**
    * Used only by the default branch of getContentText; like title, it is set by Gson, setBody or
    * the parcel, never by the all-argument constructor.
    */
   @Expose
   @SerializedName(value = "body")
   private String body;

   /**
    * Builds a listing carrying only a type and its format arguments, so text can be produced
    * without server data; every other field keeps its default, so post is null and takeAction on a
    * post type shows the deleted-post toast.
    */
   public static NotificationListing getBasicTypedNotification(int type,String[] titleArgs, String[]bodyArgs){
      NotificationListing rv = new NotificationListing();
      rv.type = type;
      rv.titleArgs=titleArgs;
      rv.bodyArgs=bodyArgs;
      return rv;
   }


   public NotificationListing() {
   }

   /**
    * Sets every field except title and body, which stay null, so an unknown type built this way
    * renders as empty strings.
    */
   public NotificationListing(int id, int profile, int type, String preview, String date, boolean read, int fromProfileId, int fromProfileAccountId, String fromProfileUsername, String fromProfilePicture, int fromToFriend, int fromToFollow, int fromFromFriend, int fromFromFollow, int postId, int commentId, int reminderId, String[] titleArgs, String[] bodyArgs, Post post) {
      this.id = id;
      this.profile = profile;
      this.type = type;
      this.preview = preview;
      this.date = date;
      this.read = read;
      this.fromProfileId = fromProfileId;
      this.fromProfileAccountId = fromProfileAccountId;
      this.fromProfileUsername = fromProfileUsername;
      this.fromProfilePicture = fromProfilePicture;
      this.fromToFriend = fromToFriend;
      this.fromToFollow = fromToFollow;
      this.fromFromFriend = fromFromFriend;
      this.fromFromFollow = fromFromFollow;
      this.postId = postId;
      this.commentId = commentId;
      this.reminderId = reminderId;
      this.titleArgs = titleArgs;
      this.bodyArgs = bodyArgs;
      this.post = post;
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public int getProfile() {
      return profile;
   }

   public void setProfile(int profile) {
      this.profile = profile;
   }

   public int getType() {
      return type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public String getPreview() {
      return preview;
   }

   public void setPreview(String preview) {
      this.preview = preview;
   }

   public String getDate() {
      return date;
   }

   public void setDate(String date) {
      this.date = date;
   }

   public boolean getRead() {
      return read;
   }

   public void setRead(boolean read) {
      this.read = read;
   }

   public int getFromProfileId() {
      return fromProfileId;
   }

   public void setFromProfileId(int fromProfileId) {
      this.fromProfileId = fromProfileId;
   }

   public int getFromProfileAccountId() {
      return fromProfileAccountId;
   }

   public void setFromProfileAccountId(int fromProfileAccountId) {
      this.fromProfileAccountId = fromProfileAccountId;
   }

   public String getFromProfileUsername() {
      return fromProfileUsername;
   }

   public void setFromProfileUsername(String fromProfileUsername) {
      this.fromProfileUsername = fromProfileUsername;
   }

   public String getFromProfilePicture() {
      return fromProfilePicture;
   }

   public void setFromProfilePicture(String fromProfilePicture) {
      this.fromProfilePicture = fromProfilePicture;
   }

   public int getFromToFriend() {
      return fromToFriend;
   }

   public void setFromToFriend(int fromToFriend) {
      this.fromToFriend = fromToFriend;
   }

   public int getFromToFollow() {
      return fromToFollow;
   }

   public void setFromToFollow(int fromToFollow) {
      this.fromToFollow = fromToFollow;
   }

   public int getFromFromFriend() {
      return fromFromFriend;
   }

   public void setFromFromFriend(int fromFromFriend) {
      this.fromFromFriend = fromFromFriend;
   }

   public int getFromFromFollow() {
      return fromFromFollow;
   }

   public void setFromFromFollow(int fromFromFollow) {
      this.fromFromFollow = fromFromFollow;
   }

   public int getPostId() {
      return postId;
   }

   public void setPostId(int postId) {
      this.postId = postId;
   }

   public int getCommentId() {
      return commentId;
   }

   public void setCommentId(int commentId) {
      this.commentId = commentId;
   }

   /**
    * Returns the int autoboxed, so the result is never null; it is 0 when no reminder id was set.
    */
   public Integer getReminderId() {
      return reminderId;
   }

   public void setReminderId(int reminderId) {
      this.reminderId = reminderId;
   }

   public String[] getTitleArgs() {
      return titleArgs;
   }

   public void setTitleArgs(String[] titleArgs) {
      this.titleArgs = titleArgs;
   }

   public String[] getBodyArgs() {
      return bodyArgs;
   }

   public void setBodyArgs(String[] bodyArgs) {
      this.bodyArgs = bodyArgs;
   }

   public void setTitle(String v){
      title = v;
   }
   public void setBody(String v){
      body = v;
   }

   public Post getPost() {
      return post;
   }

   public void setPost(Post post) {
      this.post = post;
   }

   /**
    * Returns the type unchanged, so an adapter using it gets one view type per notification type,
    * including values outside the constants.
    */
   public int getViewType() {
      final int rv =  this.type;
      return rv;
   }

   /**
    * True only for like, dislike, comment and new post; the two mention types return false even
    * though takeAction opens a post for them.
    */
   public boolean hasExtraImage() {
      return
         (type == TYPE_POST_LIKE) ||
         (type == TYPE_POST_DISLIKE) ||
         (type == TYPE_COMMENT) ||
         (type == TYPE_NEW_POST);
   }

   /**
    * False only for reminder and insurance; every other value, unknown types included, counts as
    * having a sender picture.
    */
   public boolean hasFromProfileImage() {
      return (
         (type != TYPE_REMINDER) &&
            (type != TYPE_PET_INSURANCE)
      );
   }

   /**
    * Chooses a localized format by type and fills it with titleArgs[0]; for example TYPE_COMMENT
    * with titleArgs {"abc"} returns notif_header_new_comment formatted with "abc". Featured
    * ignores the arguments, while insurance and every chat type return the first argument as is.
    */
   public String getHeaderText(Resources rc) {
      // A null array returns an empty string before the switch, even for an unknown type whose
      // title is set; every case that indexes the array needs at least one element or it throws
      // ArrayIndexOutOfBoundsException.
      if (titleArgs==null){
         return "";
      }
      switch (type) {
         case TYPE_FOLLOW_REQUEST:
            return rc.getString(R.string.notif_header_follow_request, titleArgs[0]);
         case TYPE_FOLLOW_ACCEPT_YOU:
            return rc.getString(R.string.notif_header_follow_accept_you, titleArgs[0]);
         case TYPE_YOU_ACCEPT_FOLLOW:
            return rc.getString(R.string.notif_header_you_accept_follow, titleArgs[0]);
         case TYPE_POST_LIKE:
            return rc.getString(R.string.notif_header_post_like, titleArgs[0]);
         case TYPE_POST_DISLIKE:
            return rc.getString(R.string.notif_header_post_dislike, titleArgs[0]);
         case TYPE_FOLLOW:
            return rc.getString(R.string.notif_header_follow, titleArgs[0]);
         case TYPE_FEATURED_ON_PETBAR:
            return rc.getString(R.string.notif_header_featured_on_petbar);
         case TYPE_REMINDER:
            return rc.getString(R.string.notif_header_reminder,titleArgs[0]);
         case TYPE_PET_INSURANCE:
            return titleArgs[0];
         case TYPE_COMMENT:
            return rc.getString(R.string.notif_header_new_comment, titleArgs[0]);
         case TYPE_CHAT_STARTED:
         case TYPE_CHAT_USER_ADDED:
         case TYPE_CHAT_YOU_ADDED:
         case TYPE_CHAT_USER_KICKED:
         case TYPE_CHAT_YOU_KICKED:
         case TYPE_CHAT_USER_LEFT:
         case TYPE_CHAT_NEW_MESSAGE:
         case TYPE_CHAT_RENAME:
            return titleArgs[0];
         case TYPE_NEW_POST:
            return rc.getString(R.string.notif_header_new_post, titleArgs[0]);
         case TYPE_MENTIONED_IN_POST:
            return rc.getString(R.string.notif_header_mentioned_in_post, titleArgs[0]);
         case TYPE_MENTIONED_IN_COMMENT:
            return rc.getString(R.string.notif_header_mentioned_in_comment,titleArgs[0]);
         case TYPE_INVITE_CO_OWN:
            return rc.getString(R.string.notif_header_invite_co_own,titleArgs[0]);
         case TYPE_REVOKE_CO_OWN:
            return rc.getString(R.string.notif_header_revoke_co_own,titleArgs[0]);
         case TYPE_ACCEPT_CO_OWN:
            return rc.getString(R.string.notif_header_accept_co_own,titleArgs[0]);
         default:
            // Reached for values above 24 or below 1, and only when titleArgs is non-null.
            return (title!=null)? title : "";
      }
   }


   /**
    * Builds the second line the same way from bodyArgs; the three follow types, follow request,
    * chat started, user added, user kicked, new message, rename and the three co-ownership types
    * need two elements, the others one or none.
    */
   public String getContentText(Resources rc) {
      // As with the header, null yields an empty string before any type check; insurance and the
      // two mention types ignore the array but still need it non-null to get their text.
      if (bodyArgs==null){
         return "";
      }
      switch (type) {
         case TYPE_FOLLOW_REQUEST:
            return rc.getString(R.string.notif_subtext_follow_request, bodyArgs[0], bodyArgs[1]);
         case TYPE_FOLLOW_ACCEPT_YOU:
            return rc.getString(R.string.notif_subtext_follow_accept_you, bodyArgs[0], bodyArgs[1]);
         case TYPE_YOU_ACCEPT_FOLLOW:
            return rc.getString(R.string.notif_subtext_you_accept_follow, bodyArgs[0], bodyArgs[1]);
         case TYPE_POST_LIKE:
            return rc.getString(R.string.notif_subtext_post_like,bodyArgs[0]);
         case TYPE_POST_DISLIKE:
            return rc.getString(R.string.notif_subtext_post_dislike,bodyArgs[0]);
         case TYPE_FOLLOW:
            return rc.getString(R.string.notif_subtext_follow, bodyArgs[0], bodyArgs[1]);
         case TYPE_FEATURED_ON_PETBAR:
            return rc.getString(R.string.notif_subtext_featured_on_petbar,bodyArgs[0]);
         case TYPE_REMINDER:
            // The first argument is handed to DateUtils for formatting rather than placed into a
            // string resource.
            return DateUtils.INSTANCE.formatReminderTime(rc, bodyArgs[0],false);
         case TYPE_PET_INSURANCE:
            return rc.getString(R.string.notif_subtext_insurance);
         case TYPE_COMMENT:
            return rc.getString(R.string.notif_subtext_new_comment,bodyArgs[0]);
         case TYPE_CHAT_STARTED:
            return rc.getString(R.string.notif_chat_started, bodyArgs[0], bodyArgs[1]);
         case TYPE_CHAT_USER_ADDED:
            return rc.getString(R.string.notif_chat_user_added, bodyArgs[0], bodyArgs[1]);
         case TYPE_CHAT_YOU_ADDED:
            return rc.getString(R.string.notif_chat_you_added, bodyArgs[0]);
         case TYPE_CHAT_USER_KICKED:
            return rc.getString(R.string.notif_chat_user_kicked, bodyArgs[0], bodyArgs[1]);
         case TYPE_CHAT_YOU_KICKED:
            return rc.getString(R.string.notif_chat_you_kicked, bodyArgs[0]);
         case TYPE_CHAT_USER_LEFT:
            return rc.getString(R.string.notif_chat_user_left, bodyArgs[0]);
         case TYPE_CHAT_NEW_MESSAGE:
            return rc.getString(R.string.notif_chat_message, bodyArgs[0], bodyArgs[1]);
         case TYPE_CHAT_RENAME:
            return rc.getString(R.string.notif_chat_rename, bodyArgs[0], bodyArgs[1]);
         case TYPE_NEW_POST:
            return rc.getString(R.string.notif_subtext_new_post, bodyArgs[0]);
         case TYPE_MENTIONED_IN_POST:
            return rc.getString(R.string.notif_subtext_mentioned_in_post);
         case TYPE_MENTIONED_IN_COMMENT:
            return rc.getString(R.string.notif_subtext_mentioned_in_comment);
         case TYPE_INVITE_CO_OWN:
            return rc.getString(R.string.notif_subtext_invite_co_own, bodyArgs[0], bodyArgs[1]);
         case TYPE_REVOKE_CO_OWN:
            return rc.getString(R.string.notif_subtext_revoke_co_own, bodyArgs[0], bodyArgs[1]);
         case TYPE_ACCEPT_CO_OWN:
            return rc.getString(R.string.notif_subtext_accept_co_own, bodyArgs[0], bodyArgs[1]);
         default:
            // Fallback for unknown types, using the raw body from Gson or setBody.
            return (body!=null)? body : "";
      }
   }


   /**
    * This is an inner class, so it reads the enclosing listing's read flag when it is built. A
    * holder is pooled by position, and new listings go in at the top, so binding it later to
    * another listing sets the colors again through showRead; a read listing keeps the layout's
    * default color.
    */
   public class MainViewHolder extends RecyclerView.ViewHolder {

      /**
       * Looked up once in the constructor from the item layout; the extra image and button are
       * added to itemView later and stay null until then.
       */
      public ProfileImageView userProfilePicture;
      public TextView textHeader;
      public TextView textContent;
      /**
       * Hides the ViewHolder's own itemView with a ViewGroup-typed field so addView and removeView
       * can be called; after the constructor both refer to the same view.
       */
      public ViewGroup itemView = null;
      public ImageView extraImage = null;
      public Button extraButton = null;
      /**
       * Shared by header and content, so both return to the header's inflated colors even if the
       * body's layout color differs.
       */
      private final ColorStateList readColors;

      /**
       * The item layout must contain the three summary ids, since textHeader is used at once and a
       * missing view throws NullPointerException.
       */
      public MainViewHolder(Context context, ViewGroup v) {
         super(v);
         itemView = v;

         userProfilePicture= itemView.findViewById(R.id.notification_summary_profile_image);
         textHeader = itemView.findViewById(R.id.notification_summary_header);
         textContent = itemView.findViewById(R.id.notification_summary_body);
         // Must run before showRead, which would otherwise replace the header color with Charcoal
         // before it is captured.
         readColors = textHeader.getTextColors();
         // Because read is the enclosing instance's field, a holder is created through a listing,
         // as in listing.new MainViewHolder(context, view).
         showRead(read);
      }

      /**
       * Unread rows set both texts to a single Charcoal color and read rows get readColors back,
       * so calling it again with the other value fully swaps the colors.
       */
      public void showRead(boolean read) {
         ColorStateList colors = read ? readColors : ColorStateList.valueOf(ResourcesCompat.getColor(itemView.getResources(), R.color.Charcoal, null));
         textHeader.setTextColor(colors);
         textContent.setTextColor(colors);
      }

      /**
       * Adds at most one button per holder: once extraButton exists, later calls return without
       * touching its text or listener, so trimExtras must run first to change either.
       */
      public void addExtraButton(Activity activity, Resources resources, String btnText, View.OnClickListener clickListener) {
         if (extraButton == null) {

            // getDimension returns pixels as a float, truncated here by the cast.
            int buttonWidth = (int)activity.getResources().getDimension(R.dimen.contentCellActionButtonWidth);
            int buttonHeight = (int)activity.getResources().getDimension(R.dimen.contentCellActionButtonHeight);

            // The theme wrapper applies the contentCellActionButton style at construction; the
            // color, background, font and zero padding set afterwards override it.
            extraButton = new Button(new ContextThemeWrapper(activity,R.style.contentCellActionButton));
            // LinearLayout params, so the row view is expected to be a LinearLayout; addView
            // appends the button after its existing children.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonWidth,buttonHeight);
            extraButton.setLayoutParams(lp);
            extraButton.setTextColor(resources.getColor(R.color.White));
            extraButton.setBackground(resources.getDrawable(R.drawable.btn_pink));
            extraButton.setTypeface(ResourcesCompat.getFont(activity,R.font.quicksand_bold));
            extraButton.setPadding(0, 0, 0, 0);
            extraButton.setText(btnText);
            extraButton.setOnClickListener(clickListener);
            itemView.addView(extraButton);
         }
      }

      /**
       * Adds one square image per holder sized in density-independent units: at density 2.0 the
       * side is 100 px and the padding 12 px, at 1.5 it is 75 px and 9 px. While an image exists,
       * later calls ignore the new url.
       */
      public void addExtraImage(final Activity activity, final String url) {
         if (extraImage == null) {
            final float scale = activity.getResources().getDisplayMetrics().density;
            final int targetSize = (int)(50 * scale);
            final int targetMargin = (int)(6 * scale);
            extraImage = new ImageView(activity);
            // PaleGray shows as a placeholder behind the padding until the load succeeds; after a
            // failure it stays.
            extraImage.setBackgroundColor(activity.getResources().getColor(R.color.PaleGray));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(targetSize, targetSize);
            extraImage.setLayoutParams(lp);
            extraImage.setPadding(targetMargin, targetMargin, targetMargin, targetMargin);
            itemView.addView(extraImage);
            // The listener keeps this local reference, so it clears the background of the image it
            // was made for even if trimExtras has since set extraImage to null.
            final ImageView loadingImage = extraImage;

            final RequestBuilder<Drawable> reqFeatureImg = Glide.with(activity)
               .load(url);
            // Both callbacks return false, which lets Glide go on to deliver the result to the
            // target as usual.
            reqFeatureImg.listener(new RequestListener<Drawable>() {
               @Override
               public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                  loadingImage.setBackgroundColor(activity.getResources().getColor(R.color.Transparent));
                  return false;
               }

               @Override
               public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                  return false;
               }
            });

            reqFeatureImg.into(extraImage);
         }
      }

      /**
       * Removes and forgets both extras so the next addExtraImage or addExtraButton call builds
       * fresh views; nothing happens when neither exists.
       */
      public void trimExtras() {
         if (extraImage != null) {
            itemView.removeView(extraImage);
            extraImage = null;
         }

         if (extraButton != null) {
            itemView.removeView(extraButton);
            extraButton = null;
         }
      }

   }

   /**
    * Opens the screen a tapped notification points to by handing a new fragment to
    * activity.showFragment; chat, reminder and unknown types do nothing.
    */
   public void takeAction(AppContainerActivity activity) {
      switch (this.type) {
         case NotificationListing.TYPE_CHAT_USER_ADDED:
         case NotificationListing.TYPE_CHAT_USER_KICKED:
         case NotificationListing.TYPE_CHAT_USER_LEFT:
         case NotificationListing.TYPE_CHAT_YOU_ADDED:
         case NotificationListing.TYPE_CHAT_YOU_KICKED:
         case NotificationListing.TYPE_CHAT_STARTED:
         case NotificationListing.TYPE_CHAT_NEW_MESSAGE:
         case NotificationListing.TYPE_CHAT_RENAME:
            break;
         case NotificationListing.TYPE_FOLLOW_ACCEPT_YOU:
         case NotificationListing.TYPE_YOU_ACCEPT_FOLLOW:
         case NotificationListing.TYPE_FOLLOW:
            // The sender's username is the only key these profile types use.
            activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(this.fromProfileUsername));
            break;
         case NotificationListing.TYPE_FOLLOW_REQUEST:
            // bodyArgs[1] is the profile name looked up through ApiHandler; with fewer than two
            // arguments nothing happens, not even a toast.
            if ((bodyArgs!=null)&&(bodyArgs.length>1)) {
               Profile prof = ApiHandler.findProfileByName(bodyArgs[1]);
               if (prof!=null) {
                  activity.showFragment(UserListFragment.Companion.newInstance(UserListFragment.ListType.MY_FOLLOW_REQUESTS, prof));
               } else {
                  LayoutHelper.showToastById(R.string.error_profile_of_follow_rq_not_found, activity);
               }
            }
            break;
         case NotificationListing.TYPE_INVITE_CO_OWN:
            activity.showFragment(CoOwnerInviteListFragment.Companion.newInstance());
            break;
         case NotificationListing.TYPE_REVOKE_CO_OWN:
         case NotificationListing.TYPE_ACCEPT_CO_OWN:
            if ((bodyArgs!=null)&&(bodyArgs.length>1)) {
               // The profile opened is named by bodyArgs[1], the same value getContentText uses as
               // the second argument of the co-ownership strings.
               activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(bodyArgs[1]));
            }
            break;
         case NotificationListing.TYPE_POST_LIKE:
         case NotificationListing.TYPE_POST_DISLIKE:
         case NotificationListing.TYPE_NEW_POST:
            // A null post turns navigation into a toast; the false flag here versus true for the
            // comment types is the only difference among the post branches.
            if (this.post != null) {
               activity.showFragment(PostDetailFragment.Companion.newInstance((Post)this.post, false));
            } else {
               LayoutHelper.showToastById(R.string.warn_post_was_deleted, activity);
            }
            break;
         case NotificationListing.TYPE_FEATURED_ON_PETBAR:
            // The post is only checked for presence; the fragment opened does not receive it, and
            // a null post shows no toast.
            if (this.post != null) {
               activity.showFragment(PetbarTvFragment.Factory.newInstance(false));
            }
            break;
         case NotificationListing.TYPE_REMINDER:
            break;
         case NotificationListing.TYPE_PET_INSURANCE:
            LayoutHelper.showToast("Feature not implemented", activity);
            break;
         case NotificationListing.TYPE_MENTIONED_IN_POST:
            if (this.post != null) {
               activity.showFragment(PostDetailFragment.Companion.newInstance((Post)this.post, false));
            } else {
               LayoutHelper.showToastById(R.string.warn_post_was_deleted, activity);
            }
            break;
         case NotificationListing.TYPE_COMMENT:
         case NotificationListing.TYPE_MENTIONED_IN_COMMENT:
            if (this.post != null) {
               // true marks comment and mention-in-comment taps, while post taps pass false.
               activity.showFragment(PostDetailFragment.Companion.newInstance((Post)this.post, true));
            } else {
               LayoutHelper.showToastById(R.string.warn_post_was_deleted, activity);
            }
            break;

         default:
            break;
      }
   }

   // Parcelable interface

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // writeValue tags each value with its type and boxes primitives, and the constructor reads
      // them back in exactly this order; adding a field means inserting it at the same position in
      // both.
      dest.writeValue(id);
      dest.writeValue(profile);
      dest.writeValue(type);
      dest.writeValue(preview);
      dest.writeValue(date);
      dest.writeValue(read);
      dest.writeValue(fromProfileId);
      dest.writeValue(fromProfileAccountId);
      dest.writeValue(fromProfileUsername);
      dest.writeValue(fromProfilePicture);
      dest.writeValue(fromToFriend);
      dest.writeValue(fromToFollow);
      dest.writeValue(fromFromFriend);
      dest.writeValue(fromFromFollow);
      dest.writeValue(postId);
      dest.writeValue(commentId);
      dest.writeValue(reminderId);
      // written in the same form the parcel constructor reads them back
      dest.writeString(title);
      dest.writeValue(titleArgs);
      dest.writeString(body);
      dest.writeValue(bodyArgs);
      // post is written last through writeValue, so its runtime type must be one Parcel.writeValue
      // can write, such as a Parcelable or Serializable.
      dest.writeValue(post);
   }

   @Override
   public int describeContents() {
      // No file descriptors are written, so no content flags are reported.
      return  0;
   }

   /**
    * Restores fields in writeToParcel's order, and the casts to int and boolean unbox what
    * writeValue boxed; a parcel written in a different order mismatches types and fails with
    * ClassCastException.
    */
   @SuppressWarnings("unchecked")
   public NotificationListing(Parcel in) {

      // int.class has no class loader, so null is passed; readValue needs none for boxed
      // primitives and strings.
      this.id = ((int) in.readValue(int.class.getClassLoader()));
      this.profile = ((int) in.readValue(int.class.getClassLoader()));
      this.type = ((int) in.readValue(int.class.getClassLoader()));
      this.preview = ((String) in.readValue(String.class.getClassLoader()));
      this.date = ((String) in.readValue(String.class.getClassLoader()));
      this.read = ((boolean) in.readValue(boolean.class.getClassLoader()));
      this.fromProfileId = ((int) in.readValue(int.class.getClassLoader()));
      this.fromProfileAccountId = ((int) in.readValue(int.class.getClassLoader()));
      this.fromProfileUsername = ((String) in.readValue(String.class.getClassLoader()));
      this.fromProfilePicture = ((String) in.readValue(String.class.getClassLoader()));
      this.fromToFriend = ((int) in.readValue(int.class.getClassLoader()));
      this.fromToFollow = ((int) in.readValue(int.class.getClassLoader()));
      this.fromFromFriend = ((int) in.readValue(int.class.getClassLoader()));
      this.fromFromFollow = ((int) in.readValue(int.class.getClassLoader()));
      this.postId = ((int) in.readValue(int.class.getClassLoader()));
      this.commentId = ((int) in.readValue(int.class.getClassLoader()));
      this.reminderId = ((int) in.readValue(int.class.getClassLoader()));
      this.title = ((String) in.readString());
      this.titleArgs = ((String[]) in.readValue(String[].class.getClassLoader()));
      this.body = ((String) in.readString());
      this.bodyArgs = ((String[]) in.readValue(String[].class.getClassLoader()));
      // Post's own class loader is passed so the parcel can resolve the Post class when reading it
      // back.
      this.post = ((Post) in.readValue(Post.class.getClassLoader()));
   }

}
