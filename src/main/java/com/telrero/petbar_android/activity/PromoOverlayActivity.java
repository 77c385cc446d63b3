/*
 * Shows a promotional overlay whose description, promo code, link label, logo and link target all
 * come from resource ids that a subclass supplies through getPromoContent. onCreate sets the
 * layout first, then populateViews reads the content once and fills the views. The link label and
 * the logo share one click handler that opens the link in a browser. The button closes the
 * overlay.
 */
package com.telrero.petbar_android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;

public abstract class PromoOverlayActivity extends AppCompatActivity {

    /**
     * Relies on setContentView having run already, because before that every findViewById here
     * would find nothing.
     */
    private void populateViews() {
        PromoContent promoContent = getPromoContent();

        TextView txtDescription = findViewById(R.id.text_description);
        TextView txtPromoCode = findViewById(R.id.text_promo_code);
        TextView txtWebURL = findViewById(R.id.txt_web_url);
        ImageView imgLogo = findViewById(R.id.img_logo);

        txtDescription.setText(promoContent.descriptionRes);
        txtWebURL.setText(promoContent.urlLabelRes);
        imgLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                promoContent.logoRes, null));
        // With appendSmiley set, the code string is formatted through txt_append_char together
        // with the escaped suffix. Otherwise the resource id is handed straight to setText.
        if (promoContent.appendSmiley) {
            String promoCode = getString(promoContent.promoCodeRes);
            String promoCodeAppended = getString(R.string.txt_append_char, promoCode, " \uD83D\uDE0A");
            txtPromoCode.setText(promoCodeAppended);
        } else
            txtPromoCode.setText(promoContent.promoCodeRes);

        View.OnClickListener urlClickListener = view -> {
            Intent launchBrowserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(promoContent.urlRes)));

            // resolveActivity returns null when no installed app handles ACTION_VIEW for this URI.
            // Calling startActivity in that case would throw ActivityNotFoundException, so a toast
            // is shown instead.
            if (launchBrowserIntent.resolveActivity(getPackageManager()) != null) {
                this.startActivity(launchBrowserIntent);
            } else {
                LayoutHelper.showToast(getString(R.string.error_browser_none_doing), this);
            }
        };
        txtWebURL.setOnClickListener(urlClickListener);
        imgLogo.setOnClickListener(urlClickListener);

        Button btnGotIt = findViewById(R.id.btn_gotcha);
        btnGotIt.setOnClickListener(view -> finish());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo_activity_overlay);

        populateViews();
    }

    /**
     * Called once per onCreate. The returned object must carry valid string and drawable ids,
     * because each field is passed straight to the resource lookups.
     */
    protected abstract PromoContent getPromoContent();

    /**
     * Plain holder of resource ids plus the flag that decides whether the promo code gets the
     * formatted suffix.
     */
    public static class PromoContent {
        int descriptionRes;
        int promoCodeRes;
        int urlLabelRes;
        int urlRes;
        int logoRes;
        boolean appendSmiley;

        public PromoContent(
                int descriptionRes, int promoCodeRes, int urlLabelRes,
                int urlRes, int logoRes, boolean appendSmiley) {
            this.descriptionRes = descriptionRes;
            this.promoCodeRes = promoCodeRes;
            this.urlLabelRes = urlLabelRes;
            this.urlRes = urlRes;
            this.logoRes = logoRes;
            this.appendSmiley = appendSmiley;
        }
    }

}
