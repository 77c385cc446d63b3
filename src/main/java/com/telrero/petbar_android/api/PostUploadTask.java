/*
 * Creates a new post by serializing its type, caption, location, link and photo tags to JSON,
 * posting it for the current login token and handing the created post back to a callback.
 * runRequest maps the numeric post type to a media type string and clamps every tag's anchor
 * before serializing. It then reads the post object out of the reply. onPostExecute forwards that
 * post, which is null when no post field was read.
 */
package com.telrero.petbar_android.api;

import android.util.Log;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.ResultCallback;
import com.telrero.petbar_android.pojos.Post;
import com.telrero.petbar_android.pojos.PostUpload;
import com.telrero.petbar_android.util.logging.Logger;
import com.telrero.petbar_android.util.UploadablePhotoTag;

import com.squareup.moshi.Moshi;

import java.util.List;

public class PostUploadTask extends ApiRequestTask<String, String, Post>
{
    private int postType;
    private String caption;
    private String location;
    private String link;
    private List<UploadablePhotoTag> tags;
    private ResultCallback<Post> callback;

    public PostUploadTask(ApiHandler owner, int postType, String caption, String location, List<UploadablePhotoTag> tags, String link, ResultCallback<Post> callback)
    {
        super(owner);

        this.postType = postType;
        this.caption = caption;
        this.location = location;
        this.tags = tags;
        this.link = link;
        this.callback = callback;
    }

    @Override protected Post runRequest()
    {
        String targetType = "";
        boolean priority = false;

        // Map the post type code to the uploaded media type
        switch (postType)
        {
            case 17:
                targetType = "image";
                break;

            case 18:
                targetType = "video";
                break;

            case 16:
                targetType = "text";
                break;

            // Code 19 is also a video but sets the priority flag. Any code outside 16 to 19 keeps
            // the initial type with no priority.
            case 19:
                targetType = "video";
                priority = true;
                break;
        }

        if (tags != null)
        {
            // Anchors are clamped in place on the caller's tag objects before they are serialized.
            for (UploadablePhotoTag tag : tags) tag.clampAnchor();
        }
        PostUpload payload = new PostUpload(targetType, caption, location, link, tags, priority);

        Moshi.Builder builder = new Moshi.Builder();
        // The tag adapter is registered so Moshi uses it for the tags inside PostUpload.
        builder.add(new UploadablePhotoTag.JsonAdapter());
        String json = builder.build().adapter(PostUpload.class).toJson(payload);

        return postForResult("post/" + ApiHandler.getCurrentLoginToken(), json, true, reader -> {
            if (reader == null)
            {
                return null;
            }

            Post post = null;
            String field;

            try
            {
                reader.beginObject();
                while (reader.hasNext())
                {
                    field = reader.nextName();

                    // Only the post field is parsed; every other value is skipped so the reader
                    // stays aligned for the next name.
                    if (field.equals("post"))
                    {
                        post = ApiHandler.parsePost(reader);
                    }
                    else
                    {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
            }
            catch (Exception e)
            {
                // A read failure is logged, and whatever post was parsed so far is returned,
                // possibly null.
                Logger.logWithPriority(Log.ERROR, "GET_POST", "Failed to read returned post after posting.\n" + e.getMessage());
            }
            return post;
        });
    }

    @Override protected void onPostExecute (Post post)
    {
        callback.accept(post);
    }

    @FunctionalInterface
    public interface PostCallback
    {
        void onResult (Post post);
    }
}
