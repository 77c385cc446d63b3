/*
 * Gathers static UI helpers: toasts and alert dialogs that move onto the main thread when needed,
 * a popup menu for a post, fragment dialogs, and touch-target expansion through the parent's touch
 * delegate. The post menu turns items on, off or hidden based on who shared and who wrote the
 * post, login state, the current screen and the post type. Its clicks are passed on to ApiHandler,
 * the hosting AppContainerActivity or a Runnable from the caller. Each fragment dialog removes any
 * earlier fragment with its tag before showing. TextEntryDialog is a nested rename dialog that
 * needs setChatInfo before its rename button is used.
 */
package com.telrero.petbar_android;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.adapters.BaseContentAdapter;
import com.telrero.petbar_android.chat.ChatUser;
import com.telrero.petbar_android.fragments.ReportFragment;
import com.telrero.petbar_android.fragments.ShareLinkFragment;
import com.telrero.petbar_android.pojos.ChangePasswordFragment;
import com.telrero.petbar_android.pojos.ChangeUsernameFragment;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.TagAndHashLookupView;
import com.telrero.petbar_android.util.TouchDelegateGroup;

import java.util.List;

/**
 * Helper methods for dialogs, toasts, menus and touch areas.
 */
public class LayoutHelper
{
  /**
   * requestWindowFeature is only accepted before the activity's content view is set, so call this
   * early in onCreate. The flags add a translucent status bar and let the lock screen activate
   * while this window is visible and the screen is on.
   */
  public static void makeFullScreen(Activity activity)
  {
    activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
  }

  /**
   * Items set with setItems form a list dialog: tapping one calls clickListener with that item's
   * index and closes the dialog, while Back dismisses it without a call.
   */
  public static void showSingleChoiceDialog(String title, Context context, CharSequence[] items,
                                            DialogInterface.OnClickListener clickListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setCancelable(true);
    builder.setItems(items, clickListener);

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Runs on UI thread
   */
  public static void showToast(final String message, final Activity activity)
  {
    // A null activity drops the message silently. Off the main thread, the toast is posted through
    // runOnUiThread because a Toast needs a looper thread.
    if(activity != null)
    {
      if(Looper.getMainLooper().getThread() == Thread.currentThread())
      {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
      }
      else
      {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
      }
    }
  }

  /**
   * Unlike showToast, a null act is not tolerated here, because the string lookup uses it before
   * showToast's null check.
   */
  public static void showToastById(int id, Activity act)
  {
    String toCall = act.getResources().getString(id);
    showToast(toCall, act);
  }

  /**
   * For a share, postedBy is the sharer and originalAuthor is the writer of the original post. For
   * any other post both hold the same ID. Item clicks are routed by ID, and returning true marks a
   * click as handled.
   */
  public static void showPostMenu(final ApiHandler api, final BaseContentAdapter adapter,
                                          View viewToPinTo, final Post post, final Runnable onNeedsVideoFormat)
  {
    PopupMenu popup = new PopupMenu(api.activity, viewToPinTo);

    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.post_options, popup.getMenu());

    // Figure out who this post originally came from.
    String postType = post.getType();
    int originalAuthor;
    int postedBy;
    if(post.getType().equals("share"))
    {
      postedBy = post.getPostedBy().getId();

      // When a share has no original post, both IDs fall back to the sharer.
      if (post.getOriginalPost() != null)
      {
        originalAuthor = post.getOriginalPost().getPostedBy().getId();

        // Use the original post's type.
        postType = post.getOriginalPost().getType();
      }
      else
      {
        // Hmph, problem here. We don't know the original poster...
        originalAuthor = post.getPostedBy().getId();

        // Disable the share option
        popup.getMenu().findItem(R.id.itemShare).setEnabled(false);
      }
    }
    else
    {
      // We don't really care about posted by here, use the same for both cases...
      originalAuthor = postedBy = post.getPostedBy().getId();
    }
    // These two differ only for shares. Sharing someone else's post makes isMine true but not
    // isOrigMine, so the sharer gets the delete item but the link item is not enabled.
    boolean isOrigMine = ApiHandler.hasProfileWithId(originalAuthor);
    boolean isMine = ApiHandler.hasProfileWithId(postedBy);

    // Setup menu's disabled state to be smart
    if(isOrigMine && !post.getType().equals("quizShare"))
    {
      // If this post is ours make the sharable link option clickable
      popup.getMenu().findItem(R.id.itemLink).setEnabled(true);
    }

    if (isMine)
    {
      // Show the delete option
      popup.getMenu().findItem(R.id.itemDelete).setVisible(true);
    }

    if (ApiHandler.getCurrentProfile() == null)
    {
      // If we're not logged in disable the share option.
      popup.getMenu().findItem(R.id.itemShare).setEnabled(false);
    }

    if(api.activity instanceof AppContainerActivity && AppContainerActivity.isCurrentFragmentClass(ShareLinkFragment.class))
    {
      // If we're on the share link fragment, make sure they can't share again...
      popup.getMenu().findItem(R.id.itemShare).setVisible(false);
    }

    // For a resolved share, postType is the original's type, so a shared video still gets the
    // quality item, titled with the current quality setting.
    if(postType.equals("video"))
    {
      // Setup title to show current video quality
      String title = api.activity.getString(R.string.text_video_quality, ApiHandler.videoQualityManager.getVideoQualityString());
      popup.getMenu().findItem(R.id.itemVideoQuality).setTitle(title);
    }
    else
    {
      // If not a video don't show this option
      popup.getMenu().findItem(R.id.itemVideoQuality).setVisible(false);
    }

    // Attaching the listener after show() is fine because item clicks are delivered later through
    // the main thread's event loop.
    popup.show();

    popup.setOnMenuItemClickListener(item -> {
      switch (item.getItemId())
      {
        case R.id.itemVideoQuality:
          // Just tell the caller we need the video quality dialog.
          if(onNeedsVideoFormat != null)
            onNeedsVideoFormat.run();
          return true;

        case R.id.itemFeed:
          // Prompts for a description and, when OK is pressed, shares the post with the text from
          // the lookup view.
          AlertDialog.Builder statusDlgBuilder = new AlertDialog.Builder(api.activity);
          statusDlgBuilder.setMessage(R.string.title_enter_description);
          statusDlgBuilder.setCancelable(true);

          // Setup the status entry view
          ViewGroup statusView = (ViewGroup)api.activity.getLayoutInflater().inflate(R.layout.status_entry_view, null, false);
          statusDlgBuilder.setView(statusView);

          final TagAndHashLookupView statusInputView = (TagAndHashLookupView)statusView.findViewById(R.id.input_status_text);
          statusInputView.attachApi(api);

          // statusSubBuilder is the same builder object as statusDlgBuilder, so the positive
          // button ends up on the dialog created below.
          final AlertDialog.Builder statusSubBuilder = statusDlgBuilder;
          statusSubBuilder.setPositiveButton(R.string.text_ok, (dialog, which) -> {
              String statusText = statusInputView.getTextForJson().toString();

              api.sharePost(adapter, post, statusText);

              // The dialog is cancelled only after sharePost has been called with the entered
              // text.
              dialog.cancel();
          });

          statusDlgBuilder.create().show();
          return true;

        case R.id.itemShare:
          return true;

        case R.id.itemLink:
        {
          // Only allow if the original poster is me!
          int origPosterId = ((post.getType().equals("share") && post.getOriginalPost() != null) ? post.getOriginalPost().getPostedBy() : post.getPostedBy()).getId();

          if (!ApiHandler.hasProfileWithId(origPosterId))
          {
            LayoutHelper.showToastById(R.string.error_only_original_poster, api.activity);
            return false;
          }

          // Outside AppContainerActivity nothing is shown, but the click is still reported as
          // handled, as with Report.
          if (api.activity instanceof AppContainerActivity)
          {
            AppContainerActivity mainActivity = (AppContainerActivity)api.activity;
            mainActivity.showFragment(ShareLinkFragment.Companion.newInstance(post));
          }
          return true;
        }

        case R.id.itemBlock:
          // For a share this blocks the sharer, not the original author.
          api.blockUserById(api.activity, post.getPostedBy().getId(), post.getPostedBy().getProfileName());
          return true;

        case R.id.itemDelete:
          // Deletion runs only after confirmation; Cancel runs the empty listener from
          // showConfirmDialog.
          showConfirmDialogById(api.activity, R.string.text_confirm_delete_post, (dialog, which) -> api.deletePost(api.activity, post));
          return true;

        case R.id.itemReport:
        {
          if (api.activity instanceof AppContainerActivity)
          {
            AppContainerActivity mainActivity = (AppContainerActivity)api.activity;
            mainActivity.showFragment(ReportFragment.Companion.newInstance(post));
          }
          return true;
        }

        default:
          break;
      }

      return false;
    });
  }

  /**
   * Example: ellipsize("abcdef", 3) returns "abc…", which is four characters, so the result can be
   * one longer than maxLength. Strings at or under maxLength come back unchanged. A null string or
   * a negative maxLength throws.
   */
  public static String ellipsize(String longString, int maxLength)
  {
    if(longString.length() > maxLength)
    {
      return longString.substring(0, maxLength) + "\u2026";
    }

    return longString;
  }

  /**
   * Cancel gets an empty listener, so clickListener is the only callback. The button labels come
   * from the app's OK and Cancel strings.
   */
  public static void showConfirmDialog(Activity activity, String title, String msg, DialogInterface.OnClickListener clickListener)
  {
    Resources resources = activity.getResources();
    String okStr = resources.getString(R.string.text_ok);
    String cancelStr = resources.getString(R.string.text_cancel);

    showTwoButtonDialog(activity, title, msg, okStr, cancelStr, clickListener, (dialog, which) -> { });
  }

  public static void showConfirmDialogById(Activity activity, int stringId, DialogInterface.OnClickListener clickListener)
  {
    // The resource string becomes the title and no message is shown, since showTwoButtonDialog
    // skips a null msg.
    showConfirmDialog(activity, activity.getResources().getString(stringId), null, clickListener);
  }

  public static void showTwoButtonDialog(final Activity activity, final String title, final String msg,
                                         final String okStr, final String cancelStr,
                                         final DialogInterface.OnClickListener clickListener,
                                         final DialogInterface.OnClickListener cancelListener)
  {
    // Building happens inside runOnUiThread, which runs it at once on the main thread and posts it
    // from any other thread, so callers may be on any thread.
    Runnable showRun = () -> {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

      alertBuilder.setTitle(title);
      alertBuilder.setCancelable(true);
      alertBuilder.setPositiveButton(okStr, clickListener);
      alertBuilder.setNegativeButton(cancelStr, cancelListener);

      if (msg != null)
      {
        alertBuilder.setMessage(msg);
      }

      AlertDialog alert = alertBuilder.create();
      alert.show();
    };

    activity.runOnUiThread(showRun);
  }

  public static void showProfileSwitcher(Activity activity, List<Profile> profiles, List<ChatUser> usersCache,
                                         int currentUserId, ResultCallback<Profile> callback, Runnable onMakeToggleSettings)
  {
    // Removing any PROFILE_SWITCHER fragment in the same transaction keeps one switcher on screen.
    // addToBackStack(null) lets Back undo the transaction, and show(ft, tag) adds the dialog and
    // commits ft.
    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
    Fragment prev = activity.getFragmentManager().findFragmentByTag("PROFILE_SWITCHER");
    if (prev != null)
    {
      ft.remove(prev);
    }
    ft.addToBackStack(null);

    // Create and show the dialog.
    DialogFragment dialogFrag = ProfileSwitcherDialog.newInstance(profiles, usersCache, currentUserId, callback, onMakeToggleSettings);
    // STYLE_NO_FRAME removes the dialog frame; theme 0 keeps the default theme for that style.
    dialogFrag.setStyle(DialogFragment.STYLE_NO_FRAME, 0);

    dialogFrag.show(ft, "PROFILE_SWITCHER");
  }

  public static void showChangePasswordDialog(Activity activity, ImageView avatarView)
  {
    // Same replace-then-show pattern as showProfileSwitcher, under the CHANGE_PASS tag.
    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
    Fragment prev = activity.getFragmentManager().findFragmentByTag("CHANGE_PASS");
    if (prev != null)
    {
      ft.remove(prev);
    }
    ft.addToBackStack(null);

    // Create and show the dialog.
    DialogFragment dialogFrag = ChangePasswordFragment.getNewInstance(avatarView);
    dialogFrag.setStyle(DialogFragment.STYLE_NO_FRAME, 0);

    dialogFrag.show(ft, "CHANGE_PASS");
  }

  public static void showChangeUsernameDialog(Activity activity, Profile currProfile, ResultCallback<String> callback)
  {
    // Same pattern under CHANGE_USERNAME. currProfile must be non-null because its name, login
    // token and master flag are read to build the dialog.
    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
    Fragment prev = activity.getFragmentManager().findFragmentByTag("CHANGE_USERNAME");
    if (prev != null)
    {
      ft.remove(prev);
    }
    ft.addToBackStack(null);

    // Create and show the dialog.
    DialogFragment dialogFrag = ChangeUsernameFragment.getNewInstance(
        currProfile.getProfileName(), currProfile.getLoginToken(), currProfile.getIsMaster(), callback);
    dialogFrag.setStyle(DialogFragment.STYLE_NO_FRAME, 0);

    dialogFrag.show(ft, "CHANGE_USERNAME");
  }

  // Used for expanding simple isolated click targets
  public static void expandTouchArea(View view)
  {
    final float defSize = 16.0f;

    // Each side grows by 16 dp in pixels. At density 2.0, delta is 32 px, so a 48×48 px hit rect
    // becomes 112×112 px.
    final int delta = (int)(defSize * view.getResources().getDisplayMetrics().density);

    final Rect toUse = new Rect();
    // getHitRect gives the view's bounds in its parent's coordinates, which is what a delegate set
    // on the parent expects. Before the first layout those bounds are all zero.
    view.getHitRect(toUse);
    toUse.top -= delta;
    toUse.bottom += delta;
    toUse.left -= delta;
    toUse.right += delta;
    // A view holds one touch delegate, so setting it on the parent replaces any delegate already
    // there, including one from an earlier call for a sibling.
    TouchDelegate touchDel = new TouchDelegate(toUse, view);
    ((View)view.getParent()).setTouchDelegate(touchDel);
  }

  public static void expandTouchAreas(View[] views)
  {
    // The group is attached to the parent of views[0], so the array must not be empty. As in
    // expandTouchArea, it replaces any delegate that parent already had.
    TouchDelegateGroup touchDelegateGroup = new TouchDelegateGroup(views);
    ((View)views[0].getParent()).setTouchDelegate(touchDelegateGroup);
  }

  /**
   * setChatInfo must be called before the rename button is pressed, because the click handler uses
   * the controller, chat ID, position and callback it stores.
   */
  public static class TextEntryDialog extends androidx.fragment.app.DialogFragment
  {
    private ApiHandler chatController;
    private String chatId;
    private int chatPosition;
    private Activity activity;
    private ResultCallback<String> renameCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      LayoutInflater inflater = getActivity().getLayoutInflater();
      // The activity is kept in a field so that the click handler has a context for its error
      // toast.
      activity = getActivity();
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      final View dialogView = inflater.inflate(R.layout.dialog_rename_chat, null);
      builder.setView(dialogView);
      builder.setTitle(R.string.title_rename_chat_dialog);
      builder.setPositiveButton(R.string.btn_action_rename_chat, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          EditText textInput = (EditText) dialogView.findViewById(R.id.text_rename_chat_input);

          // Without the input field, only a short toast is shown and no request is sent.
          if (textInput == null)
          {
            Toast.makeText(activity, "Could not access input text field.", Toast.LENGTH_SHORT).show();
          }
          else
          {
            String text = textInput.getText().toString();
            // The typed text is sent as is, even when empty, with the chat ID and list position;
            // the result is delivered to renameCallback.
            chatController.sendChatRequest(chatId, chatPosition, text, renameCallback);
          }
        }
      });
      // The empty listener still adds a cancel button, and AlertDialog closes itself on any button
      // press.
      builder.setNegativeButton(R.string.btn_action_cancel_rename_chat, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface arg0, int arg1) { }
      });

      return builder.create();
    }

    public void setChatInfo(ApiHandler chatController, String chatId, int chatPosition, ResultCallback<String> renameCallack)
    {
      this.chatController = chatController;
      this.chatId = chatId;
      this.chatPosition = chatPosition;
      this.renameCallback = renameCallack;
    }
  }
}
