/*
 * Gives PromoOverlayActivity the content for this promo as resource ids: the description, the
 * code, the website display text and link, and the logo drawable, with the final flag set true.
 */
package com.telrero.petbar_android.activity.promos;

import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.PromoOverlayActivity;

public class PetwineryPromoActivity extends PromoOverlayActivity
{
    @Override
    protected PromoContent getPromoContent()
    {
        return new PromoContent(R.string.promo_petwinery_description, R.string.promo_petwinery_code, R.string.promo_petwinery_website_display, R.string.promo_petwinery_website_link, R.drawable.petwinery_logo, true);
    }
}
