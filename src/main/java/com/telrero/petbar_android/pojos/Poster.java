/*
 * Holds a post owner's username, picture URL and two relationship codes with the viewer. The
 * relationship codes start at 0 and are changed only by setRelation, which reads them from a JSON
 * object on an android.util.JsonReader.
 */
package com.telrero.petbar_android.pojos;

import android.util.JsonReader;

import java.io.IOException;

/**
 * Container for the name and image of a post's owner
 *
 */
public class Poster {
    private int friendRel = 0;
    private int followerRel =0;
    private String profilePicURL;
    private String username;

    public int getFollowerRel() {
        return followerRel;
    }

    public int getFriendRel() {
        return friendRel;
    }

    public String getProfilePicURL() {
        return profilePicURL;
    }

    public String getUsername() {
        return username;
    }

    public void setProfilePicURL(String profilePicURL) {
        this.profilePicURL = profilePicURL;
    }

    /**
     * The reader must be positioned at the start of an object. The whole object is consumed and
     * other keys are skipped; a code whose key is missing keeps its previous value.
     */
    public void setRelation(JsonReader reader) throws IOException {
        reader.beginObject();
        while(reader.hasNext()) {
            String field = reader.nextName();
            if(field.equals("friendRelationship")) {
                friendRel = reader.nextInt();
            } else if(field.equals("followRelationship")) {
                followerRel = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
