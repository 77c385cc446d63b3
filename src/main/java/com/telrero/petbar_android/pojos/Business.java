/*
 * Holds a merchant record: identity, categories, postal address, contact details, coordinates, and
 * the isRequest, isOnlineOnly and verified flags. Gson fills it through the @Expose and
 * @SerializedName fields, and the public constructor builds it directly. A Parcel round trip
 * rebuilds it through writeToParcel and the private Parcel constructor, which must keep one field
 * order. Distance to the user is computed on demand from the stored coordinates rather than kept.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telrero.petbar_android.util.GeoDistance;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("unused")
public class Business implements Serializable, Parcelable {
  /**
   * Fixed value used by Java serialization instead of one computed from the class shape, so adding
   * a method does not change it.
   */
  private final static long serialVersionUID = -4623619039338569521L;

  @Expose
  @SerializedName("isRequest")
  private boolean isRequest;
  @Expose
  @SerializedName("id")
  private int id;
  @Expose
  @SerializedName("name")
  private String name;
  @Expose
  @SerializedName("category")
  private List<String> categories;
  @Expose
  @SerializedName("address")
  private String address;
  @Expose
  @SerializedName("suburb")
  private String suburb;
  @Expose
  @SerializedName("state")
  private String state;
  @Expose
  @SerializedName("postcode")
  private String postcode;
  @Expose
  @SerializedName("country")
  private String country;
  @Expose
  @SerializedName("website")
  private String website;
  @Expose
  @SerializedName("email")
  private String email;
  @Expose
  @SerializedName("phone")
  private String phone;
  @Expose
  @SerializedName("latitude")
  private double latitude;
  @Expose
  @SerializedName("longitude")
  private double longitude;
  @Expose
  @SerializedName("isOnlineOnly")
  private boolean isOnlineOnly;
  @Expose
  @SerializedName("verified")
  private boolean verified;

  public String getAddress() {
    return address;
  }

  public List<String> getCategories() {
    return categories;
  }

  public String getCountry() {
    return country;
  }

  /**
   * Passes the caller's coordinates first and the business's second to
   * GeoDistance.haversineDistanceKm and returns its result unchanged; an online-only business
   * still uses whatever latitude and longitude it holds.
   */
  public double getDistanceFromMe(double myLatitude, double myLongitude) {
    return GeoDistance.haversineDistanceKm(myLatitude, myLongitude, latitude, longitude);
  }

  public String getEmail() {
    return email;
  }

  public int getId() {
    return id;
  }

  public boolean getIsOnlineOnly() {
    return isOnlineOnly;
  }

  public boolean getIsRequest() {
    return isRequest;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public String getName() {
    return name;
  }

  public String getPhone() {
    return phone;
  }

  public String getPostcode() {
    return postcode;
  }

  public String getState() {
    return state;
  }

  public String getSuburb() {
    return suburb;
  }

  public boolean getVerified() {
    return verified;
  }

  public String getWebsite() {
    return website;
  }

  /**
   * Setters store values as given; unlike the constructor, they do not blank the address fields of
   * an online-only business.
   */
  public void setAddress(String address) {
    this.address = address;
  }

  public void setCategories(List<String> categories) {
    this.categories = categories;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setIsOnlineOnly(boolean isOnlineOnly) {
    this.isOnlineOnly = isOnlineOnly;
  }

  public void setIsRequest(boolean isRequest) {
    this.isRequest = isRequest;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public void setPostcode(String postcode) {
    this.postcode = postcode;
  }

  public void setState(String state) {
    this.state = state;
  }

  public void setSuburb(String suburb) {
    this.suburb = suburb;
  }

  public void setVerified(boolean verified) {
    this.verified = verified;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Booleans, strings and doubles go through writeValue and are unboxed on read, while id uses
    // writeInt; each read in the Parcel constructor must match the write at the same position, or
    // later fields pick up the wrong values.
    dest.writeValue(isRequest);
    dest.writeInt(id);
    dest.writeValue(name);
    // Written with writeList and read back with readArrayList(null); String elements need no class
    // loader to be rebuilt.
    dest.writeList(categories);
    dest.writeValue(address);
    dest.writeValue(suburb);
    dest.writeValue(state);
    dest.writeValue(postcode);
    dest.writeValue(country);
    dest.writeValue(website);
    dest.writeValue(email);
    dest.writeValue(phone);
    dest.writeValue(latitude);
    dest.writeValue(longitude);
    dest.writeValue(isOnlineOnly);
    dest.writeValue(verified);
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<Business> CREATOR = new Creator<Business>() {
    @Override
    public Business createFromParcel(Parcel in) {
      return new Business(in);
    }

    @Override
    public Business[] newArray(int size) {
      return new Business[size];
    }
  };

  private Business(Parcel in) {
    // The casts unbox values that writeToParcel wrote from primitive fields, so none of them is
    // null.
    isRequest = (boolean) in.readValue((Boolean.class.getClassLoader()));
    id = in.readInt();
    name = (String) in.readValue((String.class.getClassLoader()));
    categories = in.readArrayList(null);
    address = (String) in.readValue((String.class.getClassLoader()));
    suburb = (String) in.readValue((String.class.getClassLoader()));
    state = (String) in.readValue((String.class.getClassLoader()));
    postcode = (String) in.readValue((String.class.getClassLoader()));
    country = (String) in.readValue((String.class.getClassLoader()));
    website = (String) in.readValue((String.class.getClassLoader()));
    email = (String) in.readValue((String.class.getClassLoader()));
    phone = (String) in.readValue((String.class.getClassLoader()));
    latitude = (double) in.readValue((Double.class.getClassLoader()));
    longitude = (double) in.readValue((Double.class.getClassLoader()));
    isOnlineOnly = (boolean) in.readValue((Boolean.class.getClassLoader()));
    verified = (boolean) in.readValue((Boolean.class.getClassLoader()));
  }

  /**
   * Accepts all five address parts but keeps them only when isOnlineOnly is false.
   */
  public Business(boolean isRequest, int id, String name, List<String> categories,
                  String address, String suburb, String state, String postcode, String country,
                  String website, String email, String phone, double latitude, double longitude,
                  boolean isOnlineOnly, boolean verified) {
    this.isRequest = isRequest;
    this.id = id;
    this.name = name;
    this.categories = categories;
    this.website = website;
    this.email = email;
    this.phone = phone;

    this.latitude = latitude;
    this.longitude = longitude;

    this.isOnlineOnly = isOnlineOnly;

    this.verified = verified;

    // Clear out address components if this is an online-only merchant.
    if(isOnlineOnly) {
      this.address = "";
      this.suburb = "";
      this.state = "";
      this.postcode = "";
      this.country = "";
    } else {
      this.address = address;
      this.suburb = suburb;
      this.state = state;
      this.postcode = postcode;
      this.country = country;
    }
  }
}
