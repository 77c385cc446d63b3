/*
 * Wraps the app's default SharedPreferences behind one shared instance, with typed getters and
 * setters for one-off UI flags, the last announcement banner, the last upload time and a
 * JSON-encoded list of unfinished quizzes. Each method fetches the default preferences again
 * instead of caching values, so every call sees what is stored. The quiz methods form a
 * read-modify-write cycle: the list is decoded with Moshi, changed in memory, then re-encoded and
 * stored under a single key. Writes use apply, which returns before the disk write finishes,
 * except clearProfiles, which commits synchronously.
 */
package com.telrero.petbar_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telrero.petbar_android.pojos.AnnouncementBanner;
import com.telrero.petbar_android.pojos.QuizSubmission;
import com.telrero.petbar_android.util.logging.Logger;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AppPreferences
{
    private final static String TAG = "com.telrero.petbar_android.x0";
    /**
     * Created lazily by getInstance and then reused for the rest of the process.
     */
    private static AppPreferences instance;

    /**
     * Always the application context, because the private constructor is only reached from
     * getInstance, so the static singleton does not keep an activity alive.
     */
    private Context context;

    private AppPreferences(Context ctx) {
        context = ctx;
    }

    /**
     * The first caller's context decides the instance; later calls ignore their argument and
     * return the existing one.
     */
    public static AppPreferences getInstance(Context ctx) {
        if (instance == null) {
            instance = new AppPreferences(ctx.getApplicationContext());
        }
        return instance;
    }

    public void setPhotoTagInstructionsSeen(boolean seen)
    {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("seenPhotoTagInstructions", seen);
        edit.apply();
    }

    public boolean hasSeenPhotoTagInstructions()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("seenPhotoTagInstructions", false);
    }

    public void setUnverifiedWarned(boolean warned)
    {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("warnedOfUnverified", warned);
        edit.apply();
    }

    /**
     * The banner getters return what saveBanner stored; before any banner is saved the destination
     * is 0, the URL is empty, and width and height read as 1.
     */
    public int getLastBannerDest() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("lastBannerDest", 0);
    }

    public int getLastBannerHeight() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("lastBannerHeight", 1);
    }

    public String getLastBannerUrl() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("lastBannerUrl", "");
    }

    public int getLastBannerWidth() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("lastBannerWidth", 1);
    }

    public long getLastUploadTime()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("lastUploadUnixTime", 0);
    }

    public boolean isLocationWarningDisabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("locationWarningDisabled", false);
    }
    public boolean isUnverifiedWarned()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("warnedOfUnverified", false);
    }

    public void setLocationWarningDisabled(boolean disabled) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("locationWarningDisabled", disabled);
        edit.apply();
    }

    /**
     * Uses commit rather than apply, so the profiles entry is gone from disk before this returns.
     */
    void clearProfiles() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove("profiles");
        edit.commit();
    }

    /**
     * bannerHidden is reset to false whenever saveBanner stores a new banner.
     */
    public boolean isBannerHidden()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bannerHidden", false);
    }

    /**
     * Decodes the stored JSON into QuizSubmission objects. If nothing is stored or decoding
     * throws, an empty list is returned and the stored text is kept; if decoding works but
     * verifyAllInList rejects the list, the key is deleted so the rejected data is not read again.
     */
    @SuppressWarnings("unchecked")
    public List<QuizSubmission> getIncompleteQuizzes()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String quizzesJson = prefs.getString("incompleteQuizzes", null);
        if(quizzesJson != null)
        {
            try {
                // Moshi needs the parameterized List<QuizSubmission> type to build a list adapter;
                // the raw cast of its result is why unchecked warnings are suppressed.
                Type resultType = Types.newParameterizedType(List.class, new Type[]{QuizSubmission.class});
                List<QuizSubmission> json = (List<QuizSubmission>) new Moshi.Builder().build().adapter(resultType).fromJson(quizzesJson);

                if (QuizSubmission.verifyAllInList(json)) {
                    return json;
                } else {
                    removeFlag("incompleteQuizzes");
                    return new ArrayList<>();
                }
            } catch (Exception e) {
                Logger.logWithPriority(Log.ERROR, TAG, "Error decoding incomplete quiz JSON\n" + e.toString());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Upserts by quiz id: every stored entry with the same id gets the new answers, otherwise the
     * quiz is appended. With stored ids [3, 7], saving id 7 keeps two entries and replaces the
     * answers of 7; saving id 9 gives [3, 7, 9]. The whole list is then written back.
     */
    public void saveIncompleteQuiz(QuizSubmission quiz)
    {
        List<QuizSubmission> savedQuizzes = getIncompleteQuizzes();
        boolean found = false;

        for(QuizSubmission savedQuiz : savedQuizzes)
        {
            if(savedQuiz.getQuizId() == quiz.getQuizId())
            {
                savedQuiz.setAnswers(quiz.getAnswers());
                found = true;
            }
        }

        if(!found)
            savedQuizzes.add(quiz);

        saveIncompleteQuizzes(savedQuizzes);
    }

    /**
     * Clearing bannerHidden here means a banner hidden earlier does not hide the new one.
     */
    public void saveBanner(AnnouncementBanner banner) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

        edit.putString("lastBannerUrl", banner.getUrl());
        edit.putInt("lastBannerDest", banner.getDestination());
        edit.putInt("lastBannerWidth", banner.getWidth());
        edit.putInt("lastBannerHeight", banner.getHeight());
        edit.putBoolean("bannerHidden", false);

        edit.apply();
    }

    /**
     * Generic boolean flags keyed by the caller; an unset key reads as false.
     */
    public boolean getFlag(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public void setBannerHidden(boolean hidden) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("bannerHidden", hidden);
        edit.apply();
    }

    public void setLastUploadTime(long unixTime)
    {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong("lastUploadUnixTime", unixTime);
        edit.apply();
    }

    /**
     * Removes only the first entry whose id matches and returns at once, since continuing a
     * for-each loop after removing from the list would throw ConcurrentModificationException.
     * Nothing is written when no entry matches.
     */
    public void removeIncompleteQuiz(QuizSubmission quiz)
    {
        List<QuizSubmission> savedQuizzes = getIncompleteQuizzes();
        for(QuizSubmission savedQuiz : savedQuizzes)
        {
            if(savedQuiz.getQuizId() == quiz.getQuizId())
            {
                savedQuizzes.remove(savedQuiz);
                saveIncompleteQuizzes(savedQuizzes);
                return;
            }
        }
    }

    /**
     * Replaces the whole stored list; an encoding failure is logged and leaves the previous value
     * in place.
     */
    private void saveIncompleteQuizzes(List<QuizSubmission> quizzes)
    {
        try
        {
            Type resultType = Types.newParameterizedType(List.class, new Type[]{QuizSubmission.class});
            String json = new Moshi.Builder().build().adapter(resultType).toJson(quizzes);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("incompleteQuizzes", json);
            edit.apply();
        }
        catch (Exception e)
        {
            Logger.logWithPriority(Log.ERROR, TAG, "Error encoding incomplete quiz JSON\n" + e.toString());
        }
    }

    public void setFlag(String key, boolean value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    /**
     * Removes a key of any type, which getIncompleteQuizzes also uses to drop the stored quiz
     * JSON.
     */
    public void removeFlag(String key) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(key);
        edit.apply();
    }
}
