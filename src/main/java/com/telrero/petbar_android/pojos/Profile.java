/*
 * Holds one profile (personal, pet or business) as read from JSON and passed between Android
 * components as a Parcel or through Java serialization. Moshi fills fields by name, and @Json maps
 * a few JSON keys onto differently named fields. The follow relationship in each direction lives
 * in a RelationSet object. The getters and setters for it go through that object, and the plain
 * int fields are a fallback used only when a set is null. writeToParcel and the Parcel constructor
 * must list fields in the same order, and the owner field is itself a Profile that is parceled
 * recursively.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

@Keep
public class Profile implements Serializable, Parcelable
{

    /**
     * Marks a value not yet known, so it can be told apart from a real 0. The no-argument
     * constructor starts id, the three counts and both fallback relationships at this value.
     */
    private static final int INT_UNSET = -1;

    /**
     * Values for the type field; isBusiness() compares type against TYPE_BUSINESS.
     */
    public static final int TYPE_PERSONAL = 1;
    public static final int TYPE_PET      = 2;
    public static final int TYPE_BUSINESS = 3;

    /**
     * Values a follow relationship can hold when stored through setToFollowRelationship or
     * setFromFollowRelationship.
     */
    public static final int REL_NONE             = 0; // No relationship
    public static final int REL_FOLLOWING        = 1; // Following
    public static final int REL_FOLLOW_REQUESTED = 2; // Follow request pending

    /**
     * Fixed stream identity for Java serialization; changing it makes previously serialized
     * Profile objects fail to deserialize.
     */
    private static final long serialVersionUID = -4571654996407781434L;

    private String            profilePicture;
    private String            breedOrSpecies;
    private String            microchip;
    private String            dob;
    /**
     * Another Profile held by this one. It is written with writeValue and read back as a Profile,
     * so a chain of owners is parceled recursively.
     */
    private Profile           owner;
    private boolean           coOwned;
    private int               accountId;
    private String            profileName;
    private String            fullName;
    private String            bio;
    private int type; // 1 - Personal, 2 - PET, 3 - BUSINESS
    @Json(name = "masterProfile")
    private boolean           isMaster;
    @Json(name = "privateProfile")
    private boolean           isPrivate;
    @Json(name = "isBusinessProfile")
    private boolean           isBusiness;
    private String            loginToken;
    private String            gender;
    private int               postCount;
    private int               id;
    private int               friendCount;
    private int               followerCount;
    private int               followingCount;
    /**
     * Fallback follow values, read only when the matching RelationSet is null. The setters never
     * write them; they write into the RelationSet instead.
     */
    private int               toFollowRelationship;
    private int               fromFollowRelationship;
    /**
     * Filled from the relationshipsFrom and relationshipsTo JSON keys; both constructors start
     * them as RelationSet(0, 0).
     */
    @Json(name = "relationshipsFrom")
    private RelationSet       relationshipsFrom;
    @Json(name = "relationshipsTo")
    private RelationSet       relationshipsTo;

    private int        placeId;

    private int        requestId;
    private Business   business;

    /**
     * Starts id, the counts and the fallback relationship fields at INT_UNSET. It gives both
     * relationship sets fresh RelationSet(0, 0) objects, so the relationship getters skip their
     * fallback until a set is replaced with null.
     */
    public Profile()
    {
        this.isMaster = false;
        this.isPrivate = false;
        this.id = INT_UNSET;
        this.friendCount = INT_UNSET;
        this.followerCount = INT_UNSET;
        this.followingCount = INT_UNSET;
        this.toFollowRelationship = INT_UNSET;
        this.fromFollowRelationship = INT_UNSET;
        this.relationshipsFrom = new RelationSet( 0, 0 );
        this.relationshipsTo = new RelationSet( 0, 0 );

    }

    /**
     * Builds a profile from explicit values, with gender set to "?" and the three counts to
     * INT_UNSET. toFollowRelationship and fromFollowRelationship keep Java's default 0 here rather
     * than INT_UNSET.
     */
    public Profile( int id, int accountId, String profileName, String fullName, int profileType, boolean isMaster, boolean isPrivate, boolean isBusiness, String loginToken, String profilePicture, boolean isCoOwned, int postCount )
    {
        this.id = id;
        this.accountId = accountId;
        this.profileName = profileName;
        this.fullName = fullName;
        this.type = profileType;
        this.isMaster = isMaster;
        this.isPrivate = isPrivate;
        this.isBusiness = isBusiness;
        this.loginToken = loginToken;
        this.profilePicture = profilePicture;
        this.gender = "?";
        this.friendCount = Profile.INT_UNSET;
        this.followerCount = Profile.INT_UNSET;
        this.followingCount = Profile.INT_UNSET;
        this.coOwned = isCoOwned;
        this.postCount = postCount;
        this.relationshipsFrom = new RelationSet( 0, 0 );
        this.relationshipsTo = new RelationSet( 0, 0 );
    }

    /**
     * Rebuilds a profile from a parcel written by writeToParcel, reading values in exactly the
     * same order; one mismatch shifts every later field. The int and boolean casts unbox, and
     * writeToParcel always writes a boxed primitive at those positions.
     */
    protected Profile( Parcel in )
    {
        id = (int) in.readValue( Integer.class.getClassLoader() );
        accountId = (int) in.readValue( Integer.class.getClassLoader() );
        profileName = (String) in.readValue( String.class.getClassLoader() );
        fullName = (String) in.readValue( String.class.getClassLoader() );
        bio = (String) in.readValue( String.class.getClassLoader() );
        type = (int) in.readValue( String.class.getClassLoader() );
        isMaster = (boolean) in.readValue( Boolean.class.getClassLoader() );
        isPrivate = (boolean) in.readValue( Boolean.class.getClassLoader() );
        isBusiness = (boolean) in.readValue( Boolean.class.getClassLoader() );
        loginToken = (String) in.readValue( String.class.getClassLoader() );
        profilePicture = (String) in.readValue( String.class.getClassLoader() );
        gender = (String) in.readValue( String.class.getClassLoader() );
        this.friendCount = (int) in.readValue( Integer.class.getClassLoader() );
        this.followerCount = (int) in.readValue( Integer.class.getClassLoader() );
        this.followingCount = (int) in.readValue( Integer.class.getClassLoader() );

        // Only the follow value of each set travels through the parcel. It becomes the second
        // RelationSet argument, with 0 as the first, and To is read before From to match the write
        // order.
        this.relationshipsTo = new RelationSet(0, (int) in.readValue( Integer.class.getClassLoader() ));
        this.relationshipsFrom = new RelationSet(0, (int) in.readValue( Integer.class.getClassLoader() ));

        this.postCount = (int) in.readValue( Integer.class.getClassLoader() );

        requestId = (int) in.readValue( Integer.class.getClassLoader() );
        placeId = (int) in.readValue( Integer.class.getClassLoader() );

        business = (Business) in.readValue( Business.class.getClassLoader() );

        breedOrSpecies = (String) in.readValue( String.class.getClassLoader() );
        microchip = (String) in.readValue( String.class.getClassLoader() );
        dob = (String) in.readValue( String.class.getClassLoader() );
        // Yields null when no owner was written, otherwise a nested Profile built by this same
        // constructor.
        owner = (Profile) in.readValue( Profile.class.getClassLoader() );
        coOwned = (boolean) in.readValue( Boolean.class.getClassLoader() );
        // The fallback fields are not parceled, so they are reset to INT_UNSET; the rebuilt
        // non-null sets mean they are not read.
        toFollowRelationship = Profile.INT_UNSET;
        fromFollowRelationship = Profile.INT_UNSET;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public String getBio()
    {
        return bio;
    }

    public String getBreedOrSpecies()
    {
        return breedOrSpecies;
    }

    public Business getBusiness()
    {
        return business;
    }

    public String getDob()
    {
        return dob;
    }

    public int getFollowerCount()
    {
        return this.followerCount;
    }

    public int getFollowingCount()
    {
        return this.followingCount;
    }

    public int getFriendCount()
    {
        return friendCount;
    }

    /**
     * Returns the follow value held in relationshipsFrom; the fromFollowRelationship field is used
     * only when that set is null.
     */
    public int getFromFollowRelationship()
    {
        return relationshipsFrom != null ? relationshipsFrom.getFollowRelationship() : fromFollowRelationship;
    }

    public String getFullName()
    {
        return fullName;
    }

    public String getGender()
    {
        return gender;
    }

    public int getId()
    {
        return id;
    }

    public boolean getIsMaster()
    {
        return isMaster;
    }

    public boolean getIsPrivate()
    {
        return isPrivate;
    }

    public String getLoginToken()
    {
        return loginToken;
    }

    public String getMicrochip()
    {
        return microchip;
    }

    public Profile getOwner()
    {
        return owner;
    }

    public int getPlaceId()
    {
        return placeId;
    }

    public int getPostCount()
    {
        return postCount;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public String getProfilePicture()
    {
        return profilePicture;
    }

    public int getRequestId()
    {
        return requestId;
    }

    /**
     * Same rule as getFromFollowRelationship, applied to relationshipsTo.
     */
    public int getToFollowRelationship()
    {
        return relationshipsTo != null ? relationshipsTo.getFollowRelationship() : toFollowRelationship;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Derived from type == TYPE_BUSINESS (3), not from the isBusiness field filled from
     * isBusinessProfile. A profile with type 1 returns false even if that flag is true.
     */
    public boolean isBusiness()
    {
        return type == TYPE_BUSINESS;
    }

    public boolean isCoOwned()
    {
        return coOwned;
    }

    public void setAccountId( int accountId )
    {
        this.accountId = accountId;
    }

    public void setBio( String bio )
    {
        this.bio = bio;
    }

    public void setBreedOrSpecies( String breedOrSpecies )
    {
        this.breedOrSpecies = breedOrSpecies;
    }

    public void setBusiness( Business business )
    {
        this.business = business;
    }

    public void setCoOwned( boolean isCoOwned )
    {
        this.coOwned = isCoOwned;
    }

    public void setDob( String dob )
    {
        this.dob = dob;
    }

    public void setFollowerCount( int followerCount )
    {
        this.followerCount = followerCount;
    }

    public void setFollowingCount( int followingCount )
    {
        this.followingCount = followingCount;
    }

    public void setFriendCount( int friendCount )
    {
        this.friendCount = friendCount;
    }

    /**
     * If relationshipsFrom is null, creates RelationSet(0, 0) first, then stores the value in it;
     * the fromFollowRelationship field is left unchanged.
     */
    public void setFromFollowRelationship( int relationship )
    {
        if ( relationshipsFrom == null )
        {
            relationshipsFrom = new RelationSet( 0, 0 );
        }
        relationshipsFrom.setFollowRelationship( relationship );

    }

    public void setFullName( String name )
    {
        this.fullName = name;
    }

    public void setGender( String gender )
    {
        this.gender = gender;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public void setIsMaster( boolean master )
    {
        isMaster = master;
    }

    public void setIsPrivate( boolean isPrivate )
    {
        this.isPrivate = isPrivate;
    }

    public void setLoginToken( String loginToken )
    {
        this.loginToken = loginToken;
    }

    public void setMicrochip( String microchip )
    {
        this.microchip = microchip;
    }

    public void setOwner( Profile owner )
    {
        this.owner = owner;
    }

    public void setPlaceId( int placeId )
    {
        this.placeId = placeId;
    }

    public void setPostCount( int postCount )
    {
        this.postCount = postCount;
    }

    public void setProfileName( String name )
    {
        this.profileName = name;
    }

    public void setProfilePicture( String profilePicture )
    {
        this.profilePicture = profilePicture;
    }

    public void setRequestId( int requestId )
    {
        this.requestId = requestId;
    }

    /**
     * Same as setFromFollowRelationship, applied to relationshipsTo.
     */
    public void setToFollowRelationship( int relationship )
    {
        if ( relationshipsTo == null )
        {
            relationshipsTo = new RelationSet( 0, 0 );
        }
        this.relationshipsTo.setFollowRelationship( relationship );
    }

    public void setType( int type )
    {
        this.type = type;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them, so any field added here must
     * be read at the same position there. For each relationship it writes the set's follow value,
     * or the fallback field when the set is null.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeValue( id );
        dest.writeValue( accountId );
        dest.writeValue( profileName );
        dest.writeValue( fullName );
        dest.writeValue( bio );
        dest.writeValue( type );
        dest.writeValue( isMaster );
        dest.writeValue( isPrivate );
        dest.writeValue( isBusiness );
        dest.writeValue( loginToken );
        dest.writeValue( profilePicture );
        dest.writeValue( gender );
        dest.writeValue( friendCount );
        dest.writeValue( followerCount );
        dest.writeValue( followingCount );
        dest.writeValue( relationshipsTo != null ? relationshipsTo.getFollowRelationship() : toFollowRelationship );
        dest.writeValue( relationshipsFrom != null ? relationshipsFrom.getFollowRelationship() : fromFollowRelationship );
        dest.writeValue( postCount );
        dest.writeValue( requestId );
        dest.writeValue( placeId );
        dest.writeValue( business );
        dest.writeValue( breedOrSpecies );
        dest.writeValue( microchip );
        dest.writeValue( dob );
        dest.writeValue( owner );
        dest.writeValue( coOwned );
    }

    /**
     * 0 declares that the parcel contains no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Android uses this to recreate Profile objects and arrays from parcels; createFromParcel
     * delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>()
    {
        @Override
        public Profile createFromParcel( Parcel in )
        {
            return new Profile( in );
        }

        @Override
        public Profile[] newArray( int size )
        {
            return new Profile[size];
        }
    };

    /**
     * Wrapper whose public profiles list is filled by field name when a list response is parsed.
     */
    static public class GetListResponse
    {
        public List<Profile> profiles;
    } 
}
