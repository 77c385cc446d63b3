/*
 * Fetches the announcement banner for the current login token and reports it through one of two
 * callbacks. runRequest reads the response text, decodes it with Moshi into an
 * AnnouncementBanner.Wrapper and takes its banner. onPostExecute calls callback when a banner
 * arrived and runs onEmpty otherwise. A null response, a parse exception and a banner without a
 * URL all end as null, so onEmpty covers both "no banner" and "request failed".
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.AnnouncementBanner;
import com.telrero.petbar_android.pojos.NullablePrimitiveMoshiAdapter;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public class AnnouncementBannerTask extends ApiRequestTask<String, String, AnnouncementBanner> {
    @FunctionalInterface
    public interface BannerCallback {
        void onBanner(AnnouncementBanner banner);
    }

    private BannerCallback callback;
    private Runnable onEmpty;

    public AnnouncementBannerTask(ApiHandler profileApiClient, BannerCallback callback, Runnable onEmpty) {
        super(profileApiClient);

        this.callback = callback;
        this.onEmpty = onEmpty;
    }

    @Override
    final protected void onPostExecute(AnnouncementBanner banner) {
        if (banner != null) {
            callback.onBanner(banner);
        } else {
            onEmpty.run();
        }
    }

    @Override
    final protected AnnouncementBanner runRequest() {
        try {
            String result = getResponseText("announcementBanner/" + ApiHandler.getCurrentLoginToken());
            if (result == null) {
                return null;
            }

            // The adapter is built anew on each call, and NullablePrimitiveMoshiAdapter is added
            // before build() so its conversions apply while the wrapper is decoded.
            JsonAdapter<AnnouncementBanner.Wrapper> jsonAdapter = new Moshi.Builder()
                    .add(new NullablePrimitiveMoshiAdapter())
                    .build()
                    .adapter(AnnouncementBanner.Wrapper.class);
            AnnouncementBanner.Wrapper bannerWrapper = jsonAdapter.fromJson(result);

            final AnnouncementBanner banner = bannerWrapper != null ? bannerWrapper.banner : null;
            if (banner == null || banner.getUrl() == null) {
                return null;
            }

            return banner;
        } catch (Exception e) {
            return null;
        }
    }
}
