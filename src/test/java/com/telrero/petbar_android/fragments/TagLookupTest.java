/*
 * Posts a status with a hashtag as the demo account, opens its comments and types into the comment
 * field to drive the @ and # suggestion list. A bare '@' and a tag that is already ended by a
 * space leave the list hidden. A partial word shows matches, and tapping one replaces the partial
 * word with the full tag plus a zero-width space, then hides the list.
 */
package com.telrero.petbar_android.fragments;

import static com.telrero.petbar_android.AppRun.rowOf;
import static com.telrero.petbar_android.fragments.PetbarTvTest.postAsDemo;
import static com.telrero.petbar_android.fragments.PetbarTvTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.telrero.petbar_android.AppRun;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.AppContainerActivity;
import com.telrero.petbar_android.util.TagAndHashLookupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** @ and # suggestions while typing a comment. */
@RunWith(RobolectricTestRunner.class)
public class TagLookupTest {
    /** Types the text at the end of the field, as the keyboard does. */
    private static void type(EditText edit, String text) {
        // The cursor is moved to the end first, so the insert appends and the edit happens at the
        // cursor, as it does with keyboard input.
        edit.setSelection(edit.length());
        edit.getText().insert(edit.getSelectionStart(), text);
    }

    @Test
    public void mentionsAndHashtagsAreSuggestedWhileTyping() throws Exception {
        AppRun app = new AppRun();
        postAsDemo("text", "", "Sunny day #e13sun");
        Activity shown = app.logIn("demo", "password");
        rowOf(shown(shown, "Sunny day #e13sun")).findViewById(R.id.btn_comment).performClick();
        app.settle();
        assertTrue(AppContainerActivity.isCurrentFragmentClass(CommentsFragment.class));
        TagAndHashLookupView input = shown.findViewById(R.id.edt_comment);
        EditText edit = input.getEditTextView();
        View suggestions = input.findViewById(R.id.list_tag_hash_suggestions);

        // A bare '@' and a finished tag start no lookup.
        type(edit, "Hi @");
        app.settle();
        assertEquals(View.GONE, suggestions.getVisibility());

        // "@re" is now a partial mention, and the demo data's pet "rex" matches it. shown waits
        // for that row to appear.
        type(edit, "re");
        View rex = shown(shown, "rex");
        assertNotNull("the pet is suggested", rex);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        rowOf(rex).performClick();
        assertEquals("Hi @rex\u200B", edit.getText().toString());
        assertEquals(View.GONE, suggestions.getVisibility());

        type(edit, " and #e13");
        // The hashtag row's text is formatted through text_hash_x. "e13sun" is known because the
        // status posted at the start carries it.
        View tag = shown(shown, shown.getString(R.string.text_hash_x, "e13sun"));
        assertNotNull("the hashtag is suggested", tag);
        rowOf(tag).performClick();
        assertEquals("Hi @rex\u200B and #e13sun\u200B", edit.getText().toString());

        // The trailing space closes the partial "#e13", so no lookup stays open.
        type(edit, " #e13 ");
        app.settle();
        assertEquals(View.GONE, suggestions.getVisibility());
    }
}
