/*
 * FilePost holds the data for one media upload: the media stream, a numeric type, a title and
 * description, the photo tags and the target URL. It keeps the stream as given, without reading or
 * closing it, and every field except the public photoTags list is read-only after construction.
 */
package com.telrero.petbar_android.pojos;

import com.telrero.petbar_android.util.UploadablePhotoTag;

import java.io.InputStream;
import java.util.List;

public class FilePost {

    private int type;
    private String title;
    private String description;
    private InputStream mediaInputStream;
    private String uploadUrl;

    /**
     * Photo tags to upload along with the media
     */
    public List<UploadablePhotoTag> photoTags;

    public FilePost(InputStream mediaInputStream, int type, String title, String description,
            List<UploadablePhotoTag> photoTags, String uploadUrl) {
        this.mediaInputStream = mediaInputStream;
        this.type = type;
        this.title = title;
        this.description = description;
        this.uploadUrl = uploadUrl;
        this.photoTags = photoTags;
    }

    public String getDescription() {
        return description;
    }

    public InputStream getMediaInputStream() {
        return mediaInputStream;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
