/*
 * Immutable set of ad request settings that can move between components as a Parcel, a Bundle or
 * Java serialization, and can be flattened to string maps. Instances come from getInstance or, in
 * fromBundle, from AdParametersBuilder. The Parcel form and the Bundle form each have a writer and
 * a reader that must agree on keys and field order. getUniqueKey derives a SHA-256 hex key from
 * the four identifiers and a version string, caching the identifier part in the only mutable
 * field.
 */
package com.elrorio.adsdk.core.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * AdParameters to use when requesting an ad.
 *
 */
public class AdParameters implements Serializable, Parcelable, Cloneable {

    /**
     * Fixed so that serialized instances stay readable while the field layout stays compatible.
     */
    private static final long serialVersionUID = -1693564051334575871L;

    /**
     * Required by Parcelable; rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<AdParameters> CREATOR = new Parcelable.Creator<AdParameters>() {
        public AdParameters createFromParcel(Parcel in) {
            return new AdParameters(in);
        }

        public AdParameters[] newArray(int size) {
            return new AdParameters[size];
        }
    };

    public enum Gender {
        MALE,
        FEMALE,
        UNKNOWN
    }

    public enum ScreenOrientation {
        PORTRAIT,
        LANDSCAPE,
        UNKNOWN
    }

    private final String publisherId;
    private final String appKey;
    private final String placementKey;
    private final String affId;
    private final int age;
    private final Gender gender;
    /**
     * Boxed so a missing coordinate is null rather than a number.
     */
    private final Double latitude;
    private final Double longitude;
    private final AdSize size;
    private final boolean debug;
    private final boolean scaleToFit;
    private final ScreenOrientation screenOrientation;
    private final String market;
    private final String adType;
    private final String campaign;
    private final String createdDate;
    /**
     * Neither writeToParcel nor toBundle writes this, so neither form preserves it; the Parcel
     * constructor sets 0.
     */
    private final int step;
    /**
     * Filled lazily by getUniqueKey. It is not part of the Parcel or Bundle, so copies made that
     * way compute it again, but it is included in Java serialization.
     */
    private String key = null;

    /**
     * Reads in exactly the order writeToParcel writes, so a new field must go at the same position
     * in both. Gender and orientation come back from their names via valueOf.
     */
    private AdParameters(Parcel in) {
        publisherId = in.readString();
        appKey = in.readString();
        placementKey = in.readString();
        affId = in.readString();
        age = in.readInt();
        gender = Gender.valueOf(in.readString());
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        size = (AdSize) in.readSerializable();
        debug = (in.readInt() != 0);
        scaleToFit = (in.readInt() != 0);
        screenOrientation = ScreenOrientation.valueOf(in.readString());
        market = in.readString();
        adType = in.readString();
        campaign = in.readString();
        createdDate = in.readString();
        step = 0;

    }

    /**
     * Creates instance of AdParameters.
     */
    private AdParameters(String publisherId, String appKey, String placementKey, String affId,
                         int age, Gender gender, Double latitude,
                         Double longitude, AdSize size, boolean debug, boolean scaleToFit,
                         ScreenOrientation screenOrientation, String market, String adType, String campaign,
                         String createdDate, int step) {
        this.publisherId = publisherId;
        this.appKey = appKey;
        this.placementKey = placementKey;
        this.affId = affId;
        this.age = age;
        this.gender = gender;
        this.latitude = latitude;
        this.longitude = longitude;
        this.size = size;
        this.debug = debug;
        this.scaleToFit = scaleToFit;
        this.screenOrientation = screenOrientation;
        this.market = market;
        this.adType = adType;
        this.campaign = campaign;
        this.createdDate = createdDate;
        this.step = step;
    }

    public String getMarket() {
        return market;
    }

    public String getAdType() {
        return adType;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public AdSize getSize() {
        return size;
    }

    /**
     *
     * @return Publisher id
     */
    public String getPublisherId() {
        return publisherId;
    }

    public String getAffId() {
        return affId;
    }

    /**
     *
     * @return App key
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     *
     * @return Placement key
     */
    public String getPlacementKey() {
        return placementKey;
    }

    public Gender getGender() {
        return gender;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public int getAge() {
        return age;
    }

    public ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    public int getStep() {
        return step;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }

    public boolean isDebug() {
        return debug;
    }

    public static AdParameters fromBundle(Bundle b) {
        // NaN is the absent default because toBundle leaves out null coordinates; it is turned
        // back into null below.
        double lat = b.getDouble("latitude", Double.NaN);
        double lon = b.getDouble("longitude", Double.NaN);
        AdParametersBuilder adParametersBuilder = new AdParametersBuilder();
        adParametersBuilder.setPublisherId(b.getString("publisherId"));
        adParametersBuilder.setAppKey(b.getString("appKey"));
        adParametersBuilder.setPlacementKey(b.getString("placementKey"));
        adParametersBuilder.setAffId(b.getString("affId"));
        adParametersBuilder.setAge(b.getInt("age", 0));
        // Gender.valueOf needs the "gender" key present with a valid constant name; a missing key
        // throws.
        adParametersBuilder.setGender(Gender.valueOf(b.getString("gender")));
        adParametersBuilder.
                setLatitude(Double.isNaN(lat) ? null : lat);
        adParametersBuilder.
                setLongitude(Double.isNaN(lon) ? null : lon);
        adParametersBuilder.setSize((AdSize) b.getSerializable("size"));
        adParametersBuilder.setDebug(b.getBoolean("debug", false));
        adParametersBuilder.setScaleToFit(b.getBoolean("scaleToFit", false));
        // Orientation is stored as a serialized enum, unlike gender, which is stored by name.
        adParametersBuilder.setScreenOrientation((AdParameters.ScreenOrientation) b.getSerializable("orientation"));
        adParametersBuilder.setMarket(b.getString("market"));
        adParametersBuilder.setAdType(b.getString("ad_type"));
        adParametersBuilder.setCampaign(b.getString("campaign"));
        adParametersBuilder.setCreatedDate(b.getString("created_date"));
        return adParametersBuilder.build();
    }

    /**
     * Direct factory; unlike the Parcel path, it keeps the given step.
     */
    public static AdParameters getInstance(String publisherId, String appKey, String placementKey, String affId, int age,
                                           Gender gender, Double latitude,
                                           Double longitude, AdSize size, boolean debug, boolean scaleToFit, ScreenOrientation screenOrientation,
                                           String market, String adType, String campaign, String createdDate, int step) {

        return new AdParameters(publisherId, appKey, placementKey, affId, age, gender, latitude, longitude, size,
                debug, scaleToFit, screenOrientation, market, adType, campaign, createdDate, step);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(publisherId);
        out.writeString(appKey);
        out.writeString(placementKey);
        out.writeString(affId);
        out.writeInt(age);
        // gender and screenOrientation must be non-null, since name() is called on them.
        out.writeString(gender.name());
        // A null coordinate is written as a null value and read back as null.
        out.writeValue(latitude);
        out.writeValue(longitude);
        out.writeSerializable(getSize());
        out.writeInt(debug ? 1 : 0);
        out.writeInt(scaleToFit ? 1 : 0);
        out.writeString(screenOrientation.name());
        out.writeString(market);
        out.writeString(adType);
        out.writeString(campaign);
        out.writeString(createdDate);
    }

    /**
     * Hex-encodes the digest in lowercase, padding bytes below 0x10 with a zero so each byte gives
     * two characters (0x0a gives "0a", 0xff gives "ff"), for 64 characters in all. It returns null
     * only when SHA-256 is unavailable. The input bytes use the platform default charset.
     */
    private static String sha256(final String base) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(base.getBytes());
            final StringBuilder hexString = new StringBuilder();

            for (final byte aHash : digest.digest()) {
                if ((aHash & 0xff) < 0x10) {
                    hexString.append("0").append(Integer.toHexString(aHash & 0xFF));
                } else {
                    hexString.append(Integer.toHexString(aHash & 0xFF));
                }
            }

            return hexString.toString();
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * On the first call, concatenates "%" plus URL-safe, unwrapped Base64 of the publisher id, app
     * key, placement key and aff id, hashes that string and caches the hash. Each call then hashes
     * Base64(version) followed by the cached value, giving one key per version. Example: version
     * "1" encodes to "MQ==", so the result is sha256("MQ==" + cached key). All four ids and
     * version must be non-null. Without SHA-256 the unhashed strings are used. Synchronized so two
     * threads cannot build the cached part at once.
     */
    public synchronized String getUniqueKey(String version) {
        if (key == null) {
            StringBuilder b = new StringBuilder();
            b.append("%").append(Base64.encodeToString(getPublisherId().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            b.append("%").append(Base64.encodeToString(getAppKey().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            b.append("%").append(Base64.encodeToString(getPlacementKey().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            b.append("%").append(Base64.encodeToString(getAffId().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            key = b.toString();
            String sha256 = sha256(key);
            if (sha256 != null) {
                key = sha256;
            }
        }

        String base64 = Base64.encodeToString(version.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        String result = base64 + key;
        String sha256 = sha256(result);
        if (sha256 != null) {
            result = sha256;
        }
        return result;
    }

    /**
     * Checks whether params contains location info.
     *
     * @return True if both longitude and latitude are set, otherwise false.
     */
    public boolean hasLocation() {
        return getLatitude() != null && getLongitude() != null;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        // super.clone copies all fields shallowly, including the cached key. The catch cannot be
        // reached while the class implements Cloneable, so null is not returned.
        Object r = null;
        try {
            r = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return r;
    }

    /**
     * Returns a Bundle representation of current AdParameters instance.
     *
     * @return Bundle with data from object
     */
    public Bundle toBundle() {
        // Keys must match fromBundle. Null coordinates are left out rather than stored, which
        // fromBundle reads as NaN and turns back into null; step and the cached key are not
        // stored.
        Bundle b = new Bundle();

        b.putString("publisherId", publisherId);
        b.putString("appKey", appKey);
        b.putString("placementKey", placementKey);
        b.putString("affId", affId);
        b.putInt("age", age);
        b.putString("gender", gender.name());
        if (latitude != null) {
            b.putDouble("latitude", latitude);
        }
        if (longitude != null) {
            b.putDouble("longitude", longitude);
        }
        b.putSerializable("size", size);
        b.putBoolean("debug", debug);
        b.putBoolean("scaleToFit", scaleToFit);
        b.putSerializable("orientation", screenOrientation);
        b.putString("market", market);
        b.putString("ad_type", adType);
        b.putString("campaign", campaign);
        b.putString("created_date", createdDate);

        return b;
    }

    /**
     * Returns a map representation of current AdParameters instance.
     *
     * @return Map with data from object
     */
    public Map<String, String> toMap() {
        // Null getters give null entries, which HashMap allows, and getSize() must be non-null.
        // Optional fields go in only when set: coordinates only when both exist, age only above 0,
        // and gender and orientation only when not UNKNOWN, written as lowercase words.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("aff", getAffId());
        params.put("pub", getPublisherId());
        params.put("app", getAppKey());
        params.put("placement", getPlacementKey());
        params.put("ad_width", Integer.toString(getSize().getWidth()));
        params.put("ad_height", Integer.toString(getSize().getHeight()));
        params.put("market", getMarket());
        params.put("ad_type", getAdType());
        params.put("step", Integer.toString(getStep()));
        params.put("campaign", getCampaign());
        params.put("created_date", getCreatedDate());

        Double latitude = getLatitude();
        Double longitude = getLongitude();
        if (latitude != null && longitude != null) {
            params.put("lat", Double.toString(latitude));
            params.put("lon", Double.toString(longitude));
        }
        if (getAge() > 0) {
            params.put("age", Integer.toString(getAge()));
        }
        if (gender != Gender.UNKNOWN) {
            params.put("gender", gender == Gender.MALE ? "male" : "female");
        }
        if (screenOrientation != ScreenOrientation.UNKNOWN) {
            params.put("orientation", screenOrientation == ScreenOrientation.LANDSCAPE ? "landscape" : "portrait");
        }
        return params;
    }

    /**
     * Same fields as toMap, except that step is left out.
     */
    public Map<String, String> toUrlMap() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("aff", getAffId());
        params.put("pub", getPublisherId());
        params.put("app", getAppKey());
        params.put("placement", getPlacementKey());
        params.put("ad_width", Integer.toString(getSize().getWidth()));
        params.put("ad_height", Integer.toString(getSize().getHeight()));
        params.put("market", getMarket());
        params.put("ad_type", getAdType());
        params.put("campaign", getCampaign());
        params.put("created_date", getCreatedDate());

        Double latitude = getLatitude();
        Double longitude = getLongitude();
        if (latitude != null && longitude != null) {
            params.put("lat", Double.toString(latitude));
            params.put("lon", Double.toString(longitude));
        }
        if (getAge() > 0) {
            params.put("age", Integer.toString(getAge()));
        }
        if (gender != Gender.UNKNOWN) {
            params.put("gender", gender == Gender.MALE ? "male" : "female");
        }
        if (screenOrientation != ScreenOrientation.UNKNOWN) {
            params.put("orientation", screenOrientation == ScreenOrientation.LANDSCAPE ? "landscape" : "portrait");
        }
        return params;
    }
}
