/*
 * Collects ad request settings through chained setters, each returning the builder, and turns them
 * into an AdParameters via build(), which first runs checkParams so a missing app key, publisher
 * id or affiliate id fails with IllegalArgumentException before AdParameters.getInstance is
 * reached. A builder starts from the field defaults, from a copy of an existing AdParameters, or
 * from createTypicalBuilder, which fills the identity and attribution fields from manifest
 * metadata, stored credentials and StringUtils. Setters do no validation, so all checking happens
 * in one place at build time.
 */
package com.elrorio.adsdk.core.model;

import android.content.Context;

import com.elrorio.adsdk.core.util.AppCredentials;
import com.elrorio.adsdk.util.ads.StringUtils;
import com.elrorio.adsdk.util.res.ResourceHelper;

public class AdParametersBuilder {
    private String publisherId;
    private String appKey;
    private String placementKey;
    private String affId;

    /**
     * Gender and screen orientation start as UNKNOWN and size as SMART_BANNER, so build() passes
     * non-null values for these unless a setter or the copying constructor replaces them.
     */
    private AdParameters.Gender gender = AdParameters.Gender.UNKNOWN;
    /**
     * Boxed Double so an unset location stays null rather than 0.0, which would be a real
     * coordinate.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Age and step stay 0 unless set; no range is enforced on either.
     */
    private int age;
    private boolean scaleToFit = false;

    private boolean debug;
    private AdSize size = AdSize.SMART_BANNER;
    private AdParameters.ScreenOrientation screenOrientation = AdParameters.ScreenOrientation.UNKNOWN;

    /**
     * These market and adType defaults survive only with the no-argument constructor; the copying
     * constructor and createTypicalBuilder overwrite them.
     */
    private String market = "default";
    private String adType = "custom";
    private String campaign;
    private String createdDate;
    private int step;

    public AdParametersBuilder() {
        ;
    }

    public AdParameters.ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    public AdParametersBuilder setScreenOrientation(AdParameters.ScreenOrientation screenOrientation) {
        this.screenOrientation = screenOrientation;

        return this;
    }

    public AdSize getSize() {
        return size;
    }

    public AdParametersBuilder setSize(AdSize size) {
        this.size = size;

        return this;
    }

    /**
     * Copies every field from params, including size and orientation, replacing all field defaults
     * with whatever params holds; existing parameters can then be changed with a setter and built
     * again.
     */
    public AdParametersBuilder(AdParameters params) {
        this.publisherId = params.getPublisherId();
        this.appKey = params.getAppKey();
        this.placementKey = params.getPlacementKey();
        this.size = params.getSize();

        this.affId = params.getAffId();
        this.age = params.getAge();
        this.gender = params.getGender();
        this.latitude = params.getLatitude();
        this.longitude = params.getLongitude();
        this.debug = params.isDebug();
        this.scaleToFit = params.isScaleToFit();
        this.screenOrientation = params.getScreenOrientation();

        this.market = params.getMarket();
        this.adType = params.getAdType();
        this.campaign = params.getCampaign();
        this.createdDate = params.getCreatedDate();
        this.step = params.getStep();
    }

    /**
     * Throws NullPointerException when the APPLICATION_KEY metadata is absent, while publisher and
     * affiliate ids never stop it because AppCredentials falls back from stored preferences to
     * metadata to "default". The returned builder therefore passes checkParams unless a setter
     * later clears one of those fields.
     */
    public static AdParametersBuilder createTypicalBuilder(Context context) {
        AdParametersBuilder builder = new AdParametersBuilder();
        String appKey = ResourceHelper.getInstance().retreiveMetaData(context, "com.elrorio.adsdk.APPLICATION_KEY");
        if (appKey != null) {
            builder.setAppKey(appKey);
        } else {
            throw new NullPointerException("com.elrorio.adsdk.APPLICATION_KEY value must be set in manifest!");
        }
        builder.setPublisherId(AppCredentials.getPub(context));
        builder.setAffId(AppCredentials.getAff(context));
        // The placement key is fixed here; a different placement needs setPlacementKey on the
        // returned builder.
        builder.setPlacementKey("r_game");
        // A missing MARKET entry gives the same "default" the field starts with.
        String market = ResourceHelper.getInstance().retreiveMetaData(context, "com.elrorio.adsdk.MARKET");
        if (market == null) {
            market = "default";
        }
        builder.setMarket(market);
        builder.setCreatedDate(StringUtils.getCreatedDateField(context));
        builder.setCampaign(StringUtils.getCampaignField(context));
        builder.setAdType(StringUtils.getAdType(context));

        return builder;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getPlacementKey() {
        return placementKey;
    }

    public String getAffId() {
        return affId;
    }

    public int getAge() {
        return age;
    }

    public int getStep() {
        return step;
    }

    public AdParameters.Gender getGender() {
        return gender;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }

    public boolean isDebug() {
        return debug;
    }

    public AdParametersBuilder setPublisherId(String publisherId) {
        this.publisherId = publisherId;

        return this;
    }

    public AdParametersBuilder setAppKey(String appKey) {
        this.appKey = appKey;

        return this;
    }

    public AdParametersBuilder setPlacementKey(String placementKey) {
        this.placementKey = placementKey;

        return this;
    }

    public AdParametersBuilder setAffId(String affId) {
        this.affId = affId;

        return this;
    }

    public AdParametersBuilder setAge(int age) {
        this.age = age;

        return this;
    }

    public AdParametersBuilder setGender(AdParameters.Gender gender) {
        this.gender = gender;

        return this;
    }

    public AdParametersBuilder setLatitude(Double latitude) {
        this.latitude = latitude;

        return this;
    }

    public AdParametersBuilder setLongitude(Double longitude) {
        this.longitude = longitude;

        return this;
    }

    public AdParametersBuilder setDebug(boolean debug) {
        this.debug = debug;

        return this;
    }

    public AdParametersBuilder setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;

        return this;
    }

    public AdParametersBuilder setStep(int step) {
        this.step = step;

        return this;
    }

    /**
     * Only these three fields are required; placementKey, location, campaign and createdDate may
     * still be null when build() succeeds.
     */
    public void checkParams() throws IllegalArgumentException {
        if (getAppKey() == null || getPublisherId() == null || getAffId() == null) {
            throw new IllegalArgumentException("You must specify publisherId, appKey and affiliateId");
        }
    }

    public String getMarket() {
        return market;
    }

    public AdParametersBuilder setMarket(String market) {
        this.market = market;

        return this;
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

    public AdParametersBuilder setAdType(String adType) {
        this.adType = adType;

        return this;
    }

    public AdParametersBuilder setCampaign(String campaign) {
        this.campaign = campaign;

        return this;
    }

    public AdParametersBuilder setCreatedDate(String createdDate) {
        this.createdDate = createdDate;

        return this;
    }

    /**
     * Each call validates and then creates its result from the current field values, so the
     * builder can be modified and built again.
     */
    public AdParameters build() {
        checkParams();

        // Argument order must match AdParameters.getInstance exactly; neighbouring arguments share
        // a type, such as the four leading Strings and the trailing Strings, so a swap would still
        // compile.
        return AdParameters.getInstance(getPublisherId(), getAppKey(), getPlacementKey(), getAffId(), getAge(),
                getGender(), getLatitude(), getLongitude(), getSize(), isDebug(), isScaleToFit(), getScreenOrientation(),
                getMarket(), getAdType(), getCampaign(), getCreatedDate(), getStep());
    }

}
