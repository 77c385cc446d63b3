/*
 * An image's asset URL plus the photo tags placed on it, mapped from JSON by Moshi through the
 * Json annotations and passed between components as a Parcelable. Post holds one of these and
 * reads its tags through getPhotoTagsOnPost. Parcel reading and writing use the same order: the
 * URL first, then the tag list.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.telrero.petbar_android.util.UploadablePhotoTag;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Image implements Serializable, Parcelable {

    @Json(name = "assetUrl")
    private String assetUrl;

    @Json(name = "photoTags")
    private List<UploadablePhotoTag> photoTags = new ArrayList<>();

    /**
     * readList appends into the empty list made by the field initializer, so the restored tags are
     * the only entries.
     */
    protected Image(Parcel in) {
        this.assetUrl = ((String) in.readString());
        in.readList(this.photoTags, UploadablePhotoTag.class.getClassLoader());
    }

    /**
     * The list is stored by reference, so addPhotoTag later adds to the caller's list as well.
     */
    public Image(String assetUrl, List<UploadablePhotoTag> photoTags) {
        this.assetUrl = assetUrl;
        this.photoTags = photoTags;
    }

    /**
     * Leaves assetUrl null and photoTags as an empty list, ready for addPhotoTag.
     */
    public Image() {}

    public void addPhotoTag(UploadablePhotoTag photoTag) {
        photoTags.add(photoTag);
    }
    public String getAssetUrl() {
        return assetUrl;
    }

    public List<UploadablePhotoTag> getPhotoTags() {
        return photoTags;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(assetUrl);
        dest.writeList(photoTags);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
