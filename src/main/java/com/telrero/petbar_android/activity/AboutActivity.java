/*
 * Shows an about page, three policy texts and bundled attributions on one screen, switching
 * between them by changing currentSection and calling refreshSection. onCreate reads intent extras
 * to choose a starting section and to decide how the close and back actions behave. onResume then
 * draws the section: policy sections are fetched as HTML through a PolicyLoadTask built on the
 * shared ApiHandler, while attributions are read from a raw resource. Each task marks itself as
 * latestTask, and a result is only put on screen if no later refresh has replaced it; showHtml
 * then renders the HTML into contentText.
 */
package com.telrero.petbar_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.api.ApiRequestTask;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.util.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Activity for showing About info and terms and regulations
 */

public class AboutActivity extends AppCompatActivity {

    private TextView heading;
    private TextView contentText;
    private TextView petbarHeading;

    private LinearLayout linksLayout;
    private ProgressBar loadingBar;

    /**
     * Section drawn by refreshSection; it starts on ABOUT unless onCreate picks a section from an
     * intent extra.
     */
    private AboutSection currentSection = AboutSection.ABOUT;

    /**
     * Set from intent extras in onCreate; while any of these is true, back and close leave the
     * activity instead of returning to ABOUT.
     */
    private boolean launchTerms;
    private boolean launchBusinessTerms;
    private boolean launchPrivacy;

    private ApiHandler session;

    /**
     * Only the task stored here may update the screen, so results from stale requests are dropped.
     */
    private PolicyLoadTask latestTask;

    private enum AboutSection {
        ABOUT,
        TERMS_CONDITIONS,
        ATTRIBUTIONS,
        PRIVACY_POLICY,
        BUSINESS_TERMS_CONDITIONS
    }

    /**
     * Fades the body in from alpha 0 to 1 over 200 ms and hides the spinner.
     */
    private void showContent() {
        contentText.setAlpha(0);
        contentText.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        contentText.animate().alpha(1).setDuration(200);
    }

    /**
     * Redraws heading, links and body for currentSection. Every network section starts a fresh
     * PolicyLoadTask on each call, and only the result of the latest call is put on screen.
     * Attributions come from a bundled resource, so they are shown at once with no
     * spinner.
     */
    private void refreshSection() {

        // Cleared before the switch so that a pending task is orphaned even for ATTRIBUTIONS,
        // which starts no task; each PolicyLoadTask constructor then sets itself as the new
        // latest.
        latestTask = null;
        petbarHeading.setVisibility(currentSection == AboutSection.ABOUT ? View.VISIBLE : View.GONE);

        switch (currentSection) {

            case ABOUT:
                linksLayout.setVisibility(View.VISIBLE);
                heading.setText(R.string.title_about_us);

                showLoading();
                new PolicyLoadTask("policy/3").execute();
                break;

            case TERMS_CONDITIONS:

                linksLayout.setVisibility(View.GONE);
                heading.setText(R.string.title_terms);

                showLoading();
                new PolicyLoadTask("policy/1").execute();
                break;

            case BUSINESS_TERMS_CONDITIONS:

                linksLayout.setVisibility(View.GONE);
                heading.setText(R.string.title_business_terms);

                showLoading();
                new PolicyLoadTask("policy/4").execute();
                break;

            case PRIVACY_POLICY:

                linksLayout.setVisibility(View.GONE);
                heading.setText(R.string.title_privacy);
                showLoading();
                new PolicyLoadTask("policy/2").execute();
                break;

            case ATTRIBUTIONS:

                linksLayout.setVisibility(View.GONE);
                heading.setText(R.string.text_read_attribs);
                showContent();
                showHtml(readAttributions());
                break;
        }
    }

    /**
     * Joins the resource's lines with no separator, because readLine drops line breaks; the
     * markup's own tags carry the layout. Returns an empty string on an IOException.
     */
    private String readAttributions() {
        InputStream inputStream = getResources().openRawResource(R.raw.attributions);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            inputStream.close();

        } catch (IOException ex) {
            return "";
        }

        return builder.toString();
    }

    class PolicyLoadTask extends ApiRequestTask<String, String, String> {

        private String policyPath;

        PolicyLoadTask(String policyPath) {
            super(session);
            this.policyPath = policyPath;
            // Registering in the constructor, before execute, makes this the newest task as soon
            // as refreshSection creates it.
            latestTask = this;
        }

        @Override
        protected String runRequest() {
            // Walks the JSON and returns the first string under policy.content, skipping all other
            // keys. For {"id":1,"policy":{"title":"x","content":"<p>Hi</p>"}} the result is
            // "<p>Hi</p>". If the key is missing or parsing throws, the lambda returns null.
            return (String) getForResult(this.policyPath, (reader) -> {
                try {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (reader.nextName().equals("policy")) {

                            reader.beginObject();

                            while (reader.hasNext()) {
                                if (reader.nextName().equals("content")) {
                                    return reader.nextString();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();

                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                } catch (Exception ex) {
                    Logger.Companion.logWithPriority(4, "ERROR", "Error " + ex.toString());
                }

                return null;
            });
        }

        @Override
        protected void onPostExecute(String content) {
            super.onPostExecute(content);
            // A newer refresh has replaced this task, so its result must not overwrite the current
            // section.
            if (latestTask != this) {
                return;
            }
            showContent();
            // A null result reaches showHtml, which then clears the text.
            showHtml(content);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the body's layout space while the spinner shows.
     */
    private void showLoading() {
        contentText.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // With a launch extra, the activity was opened for one section only, so back finishes it.
        // On ABOUT it also finishes; from any other section it returns to ABOUT and reloads it.
        if (launchTerms || launchBusinessTerms || launchPrivacy || currentSection == AboutSection.ABOUT) {
            super.onBackPressed();
        } else {
            currentSection = AboutSection.ABOUT;
            refreshSection();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutHelper.makeFullScreen(this);
        setContentView(R.layout.activity_about);
        this.session = new ApiHandler(this);

        ImageButton btnClose = findViewById(R.id.btn_close_about);
        linksLayout = findViewById(R.id.lyt_about_links);

        heading = findViewById(R.id.text_about_heading);
        contentText = findViewById(R.id.text_about_content);
        petbarHeading = findViewById(R.id.text_petbar_heading);
        loadingBar = findViewById(R.id.loading_about_content);

        boolean businessProfile = ApiHandler.hasBusinessProfile();

        Intent intent = getIntent();
        // When several extras are true, the if chain below picks the first match: terms, then
        // business terms, then privacy.
        launchTerms = intent.getBooleanExtra("LaunchTCs", false);
        launchBusinessTerms = intent.getBooleanExtra("LaunchBusinessTCs", false);
        launchPrivacy = intent.getBooleanExtra("LaunchPP", false);

        if (launchTerms) {
            currentSection = AboutSection.TERMS_CONDITIONS;

            // In the direct-launch modes close just finishes, and the link buttons are never
            // wired.
            btnClose.setOnClickListener(v -> AboutActivity.this.finish());

        } else if (launchBusinessTerms) {
            currentSection = AboutSection.BUSINESS_TERMS_CONDITIONS;
            btnClose.setOnClickListener(v -> AboutActivity.this.finish());

        } else if (launchPrivacy) {
            currentSection = AboutSection.PRIVACY_POLICY;

            btnClose.setOnClickListener(v -> AboutActivity.this.finish());

        } else {

            // Close goes through onBackPressed, so from a subsection it returns to ABOUT rather
            // than leaving.
            btnClose.setOnClickListener(v -> AboutActivity.this.onBackPressed());
            btnClose.post(() -> LayoutHelper.expandTouchArea(btnClose));

            Button termsButton = findViewById(R.id.link_about_terms);
            Button readAttributesButton = findViewById(R.id.link_attribs);
            Button privacyPolicyButton = findViewById(R.id.link_about_privacy);
            Button businessTermsButton = findViewById(R.id.link_about_business_agreement);

            // Terms and privacy open external PDFs, while attributions and business terms switch
            // sections in-app.
            termsButton.setOnClickListener(v -> openPolicyPdf(AboutActivity.this, false));

            readAttributesButton.setOnClickListener(v -> {
                currentSection = AboutSection.ATTRIBUTIONS;
                refreshSection();
            });

            privacyPolicyButton.setOnClickListener(v -> openPolicyPdf(AboutActivity.this, true));

            if (businessProfile) {
                businessTermsButton.setOnClickListener(v -> {
                    currentSection = AboutSection.BUSINESS_TERMS_CONDITIONS;
                    refreshSection();
                });

            } else {
                // Without a business profile the business terms link is hidden, so that section
                // can only be reached through the LaunchBusinessTCs extra.
                businessTermsButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the current section is fetched again, for example after coming
        // back from the browser opened by openPolicyPdf.
        refreshSection();
    }

    /**
     * Static so that other activities can open the same documents.
     */
    public static void openPolicyPdf(Activity activity, boolean privacy) {
        String URL = privacy
                ? "https://content.example/Privacy+Policy.pdf"
                : "https://content.example/Terms+and+Conditions+of+Use.pdf";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));

        // Checks that some installed app handles the VIEW intent before starting it; otherwise a
        // toast shows the address.
        if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(browserIntent);

        } else {
            LayoutHelper.showToast(activity.getString(R.string.error_browser_no_policy, URL), activity);
        }
    }

    private void showHtml(String htmlString) {

        if (htmlString != null) {

            // Remove leading styles
            int endTagIndex = htmlString.indexOf("</style>");
            // A style block is stripped only when "</style>" is found after index 0. For
            // "<style>p{}</style><p>Hi</p>" the text kept is "<p>Hi</p>".
            if (endTagIndex > 0) {
                htmlString = htmlString.substring(endTagIndex + "</style>".length());
            }

            // The two-argument fromHtml exists only from API 24, so older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT < 24) {
                contentText.setText(Html.fromHtml(htmlString));

            } else {
                contentText.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
            }
            // Makes links in the rendered HTML respond to taps.
            contentText.setMovementMethod(LinkMovementMethod.getInstance());

        } else {
            contentText.setText("");
        }
    }
}
