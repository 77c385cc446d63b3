/*
 * Loads places for an optional place id and reports whether any were found, together with a map
 * center and zoom. The parsing lambda stores everything in fields and returns null, so
 * onPostExecute reads those fields rather than its argument. After the object is read, businesses
 * are sorted by distance from the parsed center.
 */
package com.telrero.petbar_android.api;

import android.net.Uri;
import android.util.JsonToken;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.util.logging.Logger;

public class PlaceTask extends ApiRequestTask<String, String, LatLng> {
	private String placeId;
	private PlaceCallback callback;
	/**
	 * These fields hold the parse output; their initial values are what the callback sees for any
	 * key the response omits.
	 */
	private boolean placesFound = false;
	private boolean shouldZoomMap = false;
	private double centerLatitude = 0;
	private double centerLongitude = 0;
	private int zoomLevel = 1;

	public PlaceTask(ApiHandler api, String placeId, PlaceCallback callback) {
		super(api);
		this.placeId = placeId;
		this.callback = callback;
	}

	@Override
	protected LatLng runRequest() {
		// A null id becomes an empty segment; any other id is encoded with Uri.encode and prefixed
		// by a slash.
		placeId = placeId == null ? "" : "/" + Uri.encode(placeId);
		return getForResult("places/" + ApiHandler.getCurrentLoginToken() + "/" + placeId, jr -> {
			try {
				jr.beginObject();

				while (jr.hasNext()) {
					String key = jr.nextName();
					switch (key) {
						case "places": {
							placesFound = ApiHandler.parseBusinesses(jr);
							break;
						}
						case "shouldZoomMap": {
							// A shouldZoomMap value that is not a boolean is skipped and leaves
							// zoom off.
							if (jr.peek() == JsonToken.BOOLEAN) {
								shouldZoomMap = jr.nextBoolean();
							} else {
								jr.skipValue();
							}
							break;
						}
						case "newCenter": {
							jr.beginObject();

							while (jr.hasNext()) {
								String innerKey = jr.nextName();
								switch (innerKey) {
									case "latitude": {
										centerLatitude = jr.nextDouble();
										break;
									}
									case "longitude": {
										centerLongitude = jr.nextDouble();
										break;
									}
									case "zoomLevel": {
										zoomLevel = jr.nextInt();
										break;
									}
									default: {
										jr.skipValue();
									}
								}
							}

							jr.endObject();
							break;
						}
						default: {
							jr.skipValue();
							break;
						}
					}
				}

				jr.endObject();
				// Sorting runs after the whole object is read, so it uses the final center, which
				// is 0,0 when newCenter was absent.
				ApiHandler.sortBusinessesByDistance(centerLatitude, centerLongitude);
			} catch (Exception e) {
				// Errors are only logged; the callback still runs with whatever fields were set
				// before the failure.
				Logger.Companion.logWithPriority(Log.INFO, "ERROR", "Error " + e.toString());
			}
			return null;
		});
	}

	@Override
	protected void onPostExecute(LatLng result) {
		// The zoom level is reported as -1 unless shouldZoomMap was true. For example,
		// shouldZoomMap false with zoomLevel 12 reports -1.
		callback.onPlaceLoaded(placesFound, new LatLng(centerLatitude, centerLongitude),
				shouldZoomMap ? zoomLevel : -1);
	}

	@FunctionalInterface
	public interface PlaceCallback {
		void onPlaceLoaded(boolean placesResponse, LatLng center, int zoomLevel);
	}
}
