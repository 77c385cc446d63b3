/*
 * Loads businesses near a coordinate, optionally filtered by a place name, and reports a boolean
 * through PlacesCallback. runRequest builds a GET path from the login token, latitude, longitude
 * and the URL-encoded name. It then scans the top-level object for "places", which
 * ApiHandler.parseBusinesses consumes before the results are sorted by distance from the same
 * coordinate. A missing "places" key or a parse exception gives null, and onPostExecute turns both
 * null and false into onResult(false).
 */
package com.telrero.petbar_android.api;

import android.net.Uri;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.util.logging.Logger;

public class PlacesTask extends ApiRequestTask<String, String, Boolean> {
    @FunctionalInterface
    public interface PlacesCallback {
        void onResult(boolean success);
    }

    private double latitude;
    private double longitude;
    private String placeName;
    private PlacesCallback callback;

    public PlacesTask(ApiHandler profileApiClient, double latitude, double longitude, String placeName, PlacesCallback callback) {
        super(profileApiClient);

        this.latitude = latitude;
        this.longitude = longitude;
        this.placeName = placeName;
        this.callback = callback;
    }

    @Override
    protected Boolean runRequest() {
        // A null name drops the segment entirely. For example, 51.5, -0.12 and "Pet Shop" end the
        // path with "/51.5/-0.12/Pet%20Shop".
        String placeQuery = placeName == null ? "" : "/" + Uri.encode(placeName);

        return getForResult("places/" + ApiHandler.getCurrentLoginToken() + "/" + latitude + "/" + longitude + placeQuery, reader -> {
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("places")) {
                        boolean success = ApiHandler.parseBusinesses(reader);
                        // The businesses are sorted even when parseBusinesses reports false, and
                        // the method returns at once without reading the remaining fields.
                        ApiHandler.sortBusinessesByDistance(latitude, longitude);
                        return success;
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (Exception e) {
                Logger.logWithPriority(4, "ERROR", "Error " + e.toString());
            }

            return null;
        });
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result != null && result) {
            callback.onResult(true);
        } else {
            callback.onResult(false);
        }
    }
}
