package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.moshi.Json;
import com.telrero.petbar_android.ApiHandler;

import java.io.Serializable;

/**
 * The video of a post. assetUrl is the address without a quality prefix; parseVideoQualityUrl
 * gives the address of the rendition the user chose.
 */
public class Video implements Serializable, Parcelable {

    @Json(name = "previewImageUrl")
    private String previewImageUrl;
    @Json(name = "length")
    private int length;
    @Json(name = "assetUrl")
    private String assetUrl;
    // Sent as text, either "width:height" or a decimal such as "1.7778".
    @Json(name = "aspectRatio")
    private String aspectRatio;
    @Json(name = "width")
    private int width;
    @Json(name = "height")
    private int height;

    public Video() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected Video(Parcel in) {
        this.previewImageUrl = in.readString();
        this.length = in.readInt();
        this.assetUrl = in.readString();
        this.aspectRatio = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    /**
     * Puts the chosen quality's prefix in front of the file name, e.g. ".../video/a.mp4" becomes
     * ".../video/360p_a.mp4"; the original quality has an empty prefix.
     */
    public static String parseVideoQualityUrl(String url) {
        int nameStart = url.lastIndexOf('/') + 1;
        return url.substring(0, nameStart) + ApiHandler.videoQualityManager.getVideoQualityPrefix() + url.substring(nameStart);
    }

    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    public void setPreviewImageUrl(String previewImageUrl) {
        this.previewImageUrl = previewImageUrl;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getUnprefixedUrl() {
        return assetUrl;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }

    /**
     * Width over height. Without a ratio from the server the pixel size is used.
     */
    public double getAspectRatio() {
        if (aspectRatio == null) {
            return height > 0 ? (double) width / height : 1.0;
        }
        int colon = aspectRatio.indexOf(':');
        if (colon >= 0) {
            return Double.parseDouble(aspectRatio.substring(0, colon)) / Double.parseDouble(aspectRatio.substring(colon + 1));
        }
        return Double.parseDouble(aspectRatio);
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(previewImageUrl);
        dest.writeInt(length);
        dest.writeString(assetUrl);
        dest.writeString(aspectRatio);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
