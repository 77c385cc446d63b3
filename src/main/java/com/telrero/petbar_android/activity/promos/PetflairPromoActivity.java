/*
 * Supplies PromoOverlayActivity with this promo's content as resource ids: the description, the
 * code, the displayed and linked website strings, and the logo, with the final flag set true.
 */
package com.telrero.petbar_android.activity.promos;

import com.telrero.petbar_android.R;
import com.telrero.petbar_android.activity.PromoOverlayActivity;

public class PetflairPromoActivity extends PromoOverlayActivity
{
    @Override
    protected PromoContent getPromoContent()
    {
        return new PromoContent(R.string.promo_petflair_description, R.string.promo_petflair_code, R.string.promo_petflair_website_display, R.string.promo_petflair_website_link, R.drawable.petflair_logo, true);
    }
}
