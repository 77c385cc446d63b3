/*
 * Settings screen with navigation buttons and a swipeable strip of the user's profiles. Some
 * buttons start other screens, two hand a class back to the calling activity as a result and
 * finish, and one logs out. The pager reads its profiles from ApiHandler's static list each time
 * the activity resumes. Selecting a page writes that page's position back as ApiHandler's current
 * profile index, which the next refresh uses to restore the page. If no profile list exists, the
 * activity finishes, either at creation or on a later refresh.
 */
package com.telrero.petbar_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.RoundedImageView;
import com.telrero.petbar_android.fragments.BlogListFragment;
import com.telrero.petbar_android.fragments.LikeHistoryFragment;
import com.telrero.petbar_android.fragments.ProfileSettingsFragment;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.ui.SupportEmailKt;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends FragmentActivity {
    private ViewPager viewPager;
    private androidx.viewpager.widget.PagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;
    /**
     * Created in onCreate and used only by the logout button.
     */
    private ApiHandler userSession;

    private void setupButtons() {
        ImageButton btnClose = findViewById(R.id.btnClose);
        Button btnLikeHistory = findViewById(R.id.btnLikeHistory);
        Button btnGames = findViewById(R.id.btnGames);
        Button btnStoriesNews = findViewById(R.id.btnStoriesNews);
        Button btnProfileSettings = findViewById(R.id.btnProfileSettings);
        Button btnAbout = findViewById(R.id.btnAbout);
        Button btnSupport = findViewById(R.id.support_button);
        Button btnLogout = findViewById(R.id.btnLogout);

        btnClose.setOnClickListener(view -> onBackPressed());

        btnLikeHistory.setOnClickListener(view ->
                startActivity(AppContainerActivity.ContainerIntents.tabButtonIntent(this,
                        LikeHistoryFragment.class, 0)));

        // The result intent carries the class under the key ActToLaunch, while the stories button
        // uses FragToLaunch. Whatever reads this result must use the same keys to tell an activity
        // class from a fragment class.
        btnGames.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("ActToLaunch", QuizSelectActivity.class);
            setResult(FragmentActivity.RESULT_OK, intent);
            finish();
        });

        btnStoriesNews.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("FragToLaunch", BlogListFragment.class);
            setResult(FragmentActivity.RESULT_OK, intent);
            finish();
        });

        btnProfileSettings.setOnClickListener(view ->
                startActivity(AppContainerActivity.ContainerIntents.tabButtonIntent(this,
                        ProfileSettingsFragment.class, 0)));

        btnAbout.setOnClickListener(view -> {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        });

        btnSupport.setOnClickListener(view -> SupportEmailKt.composeSupportEmail(SettingsActivity.this));

        btnLogout.setOnClickListener(view -> userSession.logout(false));

        // Expand the touch area of the close button
        btnClose.post(() -> LayoutHelper.expandTouchArea(btnClose));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        userSession = new ApiHandler(this);
        // The buttons are wired before the profile check, so the close and logout handlers exist
        // on every path through onCreate.
        setupButtons();

        // Calling finish inside onCreate makes Android skip onStart and onResume. That is why
        // onResume can use viewPager and pageIndicator, which are never assigned on this
        // early-return path.
        if (ApiHandler.getProfiles() == null) {
            finish();
            return;
        }

        viewPager = findViewById(R.id.pager_profile_slide);
        pageIndicator = findViewById(R.id.pager_circle_indicator);
        // The adapter is created once here but attached in onResume, so each return to the screen
        // re-reads the profile list.
        pagerAdapter = new SettingsActivity.ProfileSlidePagerAdapter(getSupportFragmentManager());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the adapter again and then calling refreshProfiles rebuilds the slides from
        // ApiHandler's current list, so profile changes made elsewhere appear on resume.
        viewPager.setAdapter(pagerAdapter);
        ((ProfileSlidePagerAdapter) pagerAdapter).refreshProfiles();
        pageIndicator.setViewPager(viewPager);
        // The listener is set through the indicator. Any page the user lands on becomes
        // ApiHandler's current profile index, which refreshProfiles restores on the next resume.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                ApiHandler.setCurrentProfileIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int value) {}
        });
    }

    /**
     * Public and static so the fragment manager can recreate it without the activity. For the same
     * reason all slide data travels in its arguments bundle.
     */
    public static class ProfileSlideFragment extends androidx.fragment.app.Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater
                    .inflate(R.layout.frag_profile_slide, container, false);

            TextView txtUserName = rootView.findViewById(R.id.frag_slide_user_name);
            RoundedImageView myImage = rootView.findViewById(R.id.frag_slide_profile_image);
            ImageView typeIcon = rootView.findViewById(R.id.frag_slide_profile_type);

            // Method to load profile pic and icon: BEGIN
            Bundle args = getArguments();
            // With no arguments the slide stays as inflated, with no name, picture, badge or click
            // handler.
            if (args != null) {
                // These keys must match the ones the adapter writes in getItem(int).
                String userName = args.getString("userName", "");
                String pictureUrl = args.getString("pictureUrl", "");
                int profileType = args.getInt("profileType");

                txtUserName.setText(userName);

                // A remote picture is shown over a pale gray background until Glide delivers it.
                // The success callback then turns the background transparent, and a failure leaves
                // the gray showing.
                if (pictureUrl != null && !pictureUrl.equals("")) {
                    myImage.setBackgroundColor(getResources().getColor(R.color.PaleGray));

                    RequestBuilder<Drawable> glideRequest = com.bumptech.glide.Glide
                            .with(this).load(pictureUrl);

                    glideRequest.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            myImage.setBackgroundColor(getResources().getColor(R.color.Transparent));
                            return false;
                        }
                    });

                    glideRequest.into(myImage);

                    // Types 1, 2 and 3 pick the owner, pet and business badge, shown beside the
                    // remote picture.
                    int drawableId = 0;
                    switch (profileType) {
                        case 1:
                            drawableId = R.drawable.owner_badge;
                            break;
                        case 2:
                            drawableId = R.drawable.pet_badge;
                            break;
                        case 3:
                            drawableId = R.drawable.business_badge;
                            break;
                    }
                    typeIcon.setImageDrawable(getResources().getDrawable(drawableId));
                    typeIcon.setVisibility(View.VISIBLE);
                } else { // use a default pic
                    // Without a picture URL, the same three types pick a default round picture
                    // instead, and the badge is hidden.
                    int drawableId = 0;
                    switch (profileType) {
                        case 1:
                            drawableId = R.drawable.owner_pic_round;
                            break;
                        case 2:
                            drawableId = R.drawable.pet_pic_round;
                            break;
                        case 3:
                            drawableId = R.drawable.business_pic;
                            break;
                    }
                    myImage.setImageDrawable(getResources().getDrawable(drawableId));
                    typeIcon.setVisibility(View.INVISIBLE);
                }

                // The click reads ApiHandler's current profile at click time rather than this
                // slide's own data. onPageSelected keeps that index on the visible page. The
                // activity check covers a fragment that is no longer attached.
                myImage.setOnClickListener(v -> {
                    Profile currentProfile = ApiHandler.getCurrentProfile();
                    Activity activity = getActivity();
                    if (currentProfile != null && activity != null)
                        activity.startActivity(AppContainerActivity.ContainerIntents
                                .profileDetailIntent(activity, currentProfile, false));
                });
            }
            // Method to load profile pic and icon: END

            return rootView;
        }
    }

    /**
     * An inner, non-static class because refreshProfiles uses the outer viewPager, isFinishing and
     * finish. The state adapter builds a fresh fragment through getItem when a page is needed
     * again.
     */
    private class ProfileSlidePagerAdapter extends FragmentStatePagerAdapter {
        private List<Profile> profiles = new ArrayList<>();

        ProfileSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each call builds a new slide from the profile at that position. For example, with three
         * profiles, positions 0 to 2 map to the list entries in order.
         */
        @Override
        public Fragment getItem(int position) {
            ProfileSlideFragment mInstance = new ProfileSlideFragment();

            // pass bundle to instance with data
            Bundle bundle = new Bundle();
            // The position must lie within profiles; the count from getCount() bounds it.
            bundle.putString("userName", profiles.get(position).getProfileName());
            bundle.putString("pictureUrl", profiles.get(position).getProfilePicture());
            bundle.putInt("profileType", profiles.get(position).getType());
            mInstance.setArguments(bundle);

            return mInstance;
        }

        @Override
        public int getCount() {
            return profiles.size();
        }

        /**
         * Clears the list before copying, so profiles removed from ApiHandler disappear.
         * notifyDataSetChanged must follow any change in size, because the pager checks the count
         * against the adapter.
         */
        void refreshProfiles() {
            profiles.clear();
            List<Profile> newProfiles = ApiHandler.getProfiles();
            if (newProfiles != null) {
                profiles.addAll(newProfiles);
                // Restores the page from the stored index. For example, with three profiles and a
                // stored index of 2, the third slide is shown.
                viewPager.setCurrentItem(ApiHandler.getCurrentProfileIndex());
                notifyDataSetChanged();
            }
            else if (!isFinishing()) {
                notifyDataSetChanged();
                finish();
            }
        }
    }
}
