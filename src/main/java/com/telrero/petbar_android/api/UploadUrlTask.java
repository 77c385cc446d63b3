/*
 * Asks the server for an upload URL for a new media file and hands it to a ResultCallback. The
 * constructor maps the post type to a media path segment. runRequest builds a file name from a
 * UUID and the local file's extension, requests it under generateUrl, and reads the "url" field
 * from the reply. The callback is called every time, with null when the request or parsing failed.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Profile;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.Date;
import java.util.UUID;

public class UploadUrlTask extends ApiRequestTask<String, String, String> {
    private String mediaType;
    private String fileName;
    private ResultCallback<String> callback;

    public UploadUrlTask(ApiHandler profileApiClient, int postType, String fileName, ResultCallback<String> callback) {
        super(profileApiClient);

        this.fileName = fileName;

        // Media type path segment for the given post type
        switch (postType) {
            // Post type 17 maps to "image", and 18 and 19 map to "video". Any other type leaves
            // mediaType null.
            case 17:
                mediaType = "image";
                break;
            case 18:
            case 19:
                mediaType = "video";
                break;
            default:
                mediaType = null;
                break;
        }

        this.callback = callback;
    }

    @Override
    protected void onPostExecute(String fileUrl) {
        super.onPostExecute(fileUrl);

        callback.accept(fileUrl);
    }

    @Override
    protected String runRequest() {
        final Profile currentProfile = ApiHandler.getCurrentProfile();
        // Without a current profile, the UUID's high bits come from a random long and the token
        // segment is left out of the path.
        final long currentProfileId = currentProfile != null ? currentProfile.getId() : (long) (Math.random() * Long.MAX_VALUE);

        // The UUID's two halves are the profile id and the current time in milliseconds, so two
        // requests made in the same millisecond for the same profile get the same name.
        String uuidSegment = new UUID(currentProfileId, new Date().getTime()).toString();

        int extensionStart = fileName.lastIndexOf('.');
        // The extension runs from the last dot, so "clip.mp4" gives ".mp4" and "a.b.png" gives
        // ".png". A name without a dot is sent as ".jpg".
        String extension = extensionStart < 0 ? ".jpg" : fileName.substring(extensionStart);
        String profileSegment = currentProfile != null ? ApiHandler.getCurrentLoginToken() + "/" : "";

        return getForResult("generateUrl/" + profileSegment + mediaType + "/" + uuidSegment + extension, reader -> {
            try {
                String fileUrl = null;

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("url")) {
                        fileUrl = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();
                return fileUrl;
            } catch (Exception e) {
                Logger.logWithPriority(4, "ERROR", "Error " + e.toString());
                return null;
            }
        });
    }
}
