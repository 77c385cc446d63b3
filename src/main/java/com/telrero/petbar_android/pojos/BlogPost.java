/*
 * Models a blog post with an id, title, excerpt and HTML content. It is filled by Gson through the
 * annotated fields, by the hand-written parseJsonArray streaming parser, or from a Parcel. None of
 * these store the image URL; getImageUrl derives it from the content on first request and caches
 * it.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlogPost implements Serializable, Parcelable {
  @SuppressWarnings({"unused", "RedundantSuppression"})
  public static final Creator<BlogPost> CREATOR = new Creator<BlogPost>() {
    @Override
    public BlogPost createFromParcel(Parcel in) {
      return new BlogPost(in);
    }

    @Override
    public BlogPost[] newArray(int size) {
      return new BlogPost[size];
    }
  };

  // Json names that we care about.
  private static final String REST_ID = "id";
  private static final String REST_TITLE = "title";
  private static final String REST_EXCERPT = "excerpt";
  private static final String REST_CONTENT = "content";
  /**
   * Key of the inner object holding the text for title, excerpt and content; parseJsonArray reads
   * only this key and skips its siblings.
   */
  private static final String REST_RENDERED = "rendered";

  @Expose
  @SerializedName(REST_ID)
  private int id;

  @Expose
  @SerializedName(REST_TITLE)
  private String title;

  @Expose
  @SerializedName(REST_EXCERPT)
  private String excerpt;

  @Expose
  @SerializedName(REST_CONTENT)
  private String content;

  private String imageUrl = null;

  @Override
  public int describeContents() {
    return 0;
  }

  public String getContent() {
    return content;
  }

  public String getExcerpt() {
    return excerpt;
  }

  public int getId() {
    return id;
  }

  /**
   * @return the image URI pulled from the post contents, or the empty string.
   */
  public String getImageUrl() {
    if (imageUrl == null) {
      if (content != null) {
        // Non-greedy capture up to the first double quote or question mark, so src="a.png?w=300"
        // yields a.png and any query string is dropped.
        Pattern pattern = Pattern.compile("src=\"(.+?)[\"?]");  // e.g. src="blah.png"
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
          // Matcher groups start at 0, which includes the entire captured sequence, so take group 1.
        imageUrl = matcher.group(1);
        }
      }
    }

    // A post with no match leaves imageUrl null, so the search reruns on each call and the caller
    // gets an empty string.
    return (imageUrl == null) ? "" : imageUrl;
  }

  public String getTitle() {
    return title;
  }

  private BlogPost(Parcel in) {
    id = (int) in.readValue((Integer.class.getClassLoader()));
    title = (String) in.readValue((String.class.getClassLoader()));
    excerpt = (String) in.readValue((String.class.getClassLoader()));
    content = (String) in.readValue((String.class.getClassLoader()));
  }

  public BlogPost(int id, String theTitle, String excerpt, String content) {
    this.id = id;
    this.title = theTitle;
    this.excerpt = excerpt;
    this.content = content;
  }

  /**
   * Helpers
   */
  public static List<BlogPost> parseJsonArray(JsonReader reader) throws IOException {
    List<BlogPost> posts = new ArrayList<>();

    // A top-level value that is not an array returns an empty list without consuming anything from
    // the reader.
    JsonToken token = reader.peek();
    if (token != JsonToken.BEGIN_ARRAY) {
      return posts;
    }

    reader.beginArray();
    while (reader.hasNext()) {
      int id = 0;
      String title = null;
      String excerpt = null;
      String content = null;

      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        token = reader.peek();
        // Null values are skipped for every key, leaving that field at its default: 0 for id and
        // null for the strings.
        if (token == JsonToken.NULL) {
          // We can ignore this one
          reader.skipValue();
          continue;
        }

        // For {"id":7,"title":{"rendered":"Hi"}} the loop yields BlogPost(7, "Hi", null, null); a
        // title given as a plain string rather than an object is skipped and stays null.
        switch (name) {
        case REST_ID:
          id = reader.nextInt();
          break;
        case REST_TITLE:
          if (token == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            while (reader.hasNext()) {
              name = reader.nextName();
              if (name.equals(REST_RENDERED)) {
                title = reader.nextString();
              } else {
                reader.skipValue();
              }
            }

            reader.endObject();

          } else {
            reader.skipValue();
          }
          break;
        case REST_EXCERPT:
          if (token == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            while (reader.hasNext()) {
              name = reader.nextName();
              if (name.equals(REST_RENDERED)) {
                excerpt = reader.nextString();
              } else {
                reader.skipValue();
              }
            }

            reader.endObject();
          } else {
            reader.skipValue();
          }

          break;
        case REST_CONTENT:
          if (token == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            while (reader.hasNext()) {
              name = reader.nextName();
              if (name.equals(REST_RENDERED)) {
                content = reader.nextString();
              } else {
                reader.skipValue();
              }
            }

            reader.endObject();
          } else {
            reader.skipValue();
          }

          break;
        default:
          reader.skipValue();
          break;
        }
      }

      reader.endObject();
      // Each array element yields one post, even if it carried none of the known keys.
      posts.add(new BlogPost(id, title, excerpt, content));
    }

    reader.endArray();
    return posts;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Written in the order the Parcel constructor reads them back.
    dest.writeValue(id);
    dest.writeValue(title);
    dest.writeValue(excerpt);
    dest.writeValue(content);
  }
}
