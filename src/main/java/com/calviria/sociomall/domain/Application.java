/*
 * Holds one store application's listing data and passes it between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the same fields in the same order.
 * Booleans travel as 1/0 ints, and the lists and prices travel as Serializable objects. CREATOR is
 * the entry point Android uses to rebuild instances. Identity rests only on id, which both equals
 * and hashCode use. Two helpers format the default and alternate prices with a currency symbol for
 * display.
 */
package com.calviria.sociomall.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class Application implements Parcelable {

    /**
     * Marker for an application without an id. Every instance starts with it, so unassigned
     * instances all compare equal to each other.
     */
    public static final long NO_ID = -1;
    /**
     * Android looks up this static field by name to rebuild instances from a Parcel and to create
     * typed arrays.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public Application createFromParcel(Parcel in) {
            return new Application(in);
        }

        public Application[] newArray(int size) {
            return new Application[size];
        }
    };
    private long id = NO_ID;
    private boolean paid, updateApp, adult;
    private int sdkLevel, deviceType;
    private long releaseID, releaseDate;
    private String name, iconURL, versionCode, versionName, description;
    private String packageName, categoryName, publisherName;
    private Price defaultPrice, alternatePrice;
    private double rating;
    private List<String> screenshotURLs, permissions;
    /**
     * Not written to the parcel, so a copy rebuilt from a Parcel has comments set to null.
     */
    private List<Comment> comments;

    public Application() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read.
     */
    public Application(Parcel in) {
        id = in.readLong();
        categoryName = in.readString();
        deviceType = in.readInt();
        iconURL = in.readString();
        name = in.readString();
        description = in.readString();
        packageName = in.readString();
        publisherName = in.readString();
        releaseDate = in.readLong();
        releaseID = in.readLong();
        sdkLevel = in.readInt();
        versionCode = in.readString();
        versionName = in.readString();
        screenshotURLs = new LinkedList<String>();
        permissions = new LinkedList<String>();
        // The lists come back as whatever List type was serialized, or null if null was written.
        screenshotURLs = (List<String>) in.readSerializable();
        permissions = (List<String>) in.readSerializable();
        // A written 1 means true; any other int reads as false.
        paid = in.readInt() == 1 ? true : false;
        adult = in.readInt() == 1 ? true : false;
        updateApp = in.readInt() == 1 ? true : false;
        rating = in.readDouble();
        defaultPrice = (Price) in.readSerializable();
        alternatePrice = (Price) in.readSerializable();
    }

    public Application(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public long getReleaseID() {
        return releaseID;
    }

    public void setReleaseID(long releaseID) {
        this.releaseID = releaseID;
    }

    public List<String> getScreenshotURLs() {
        return screenshotURLs;
    }

    public void setScreenshotURLs(List<String> screenshotURLs) {
        this.screenshotURLs = screenshotURLs;
    }

    public int getSdkLevel() {
        return sdkLevel;
    }

    public void setSdkLevel(int sdkLevel) {
        this.sdkLevel = sdkLevel;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public boolean isUpdateApp() {
        return updateApp;
    }

    public void setUpdateApp(boolean updateApp) {
        this.updateApp = updateApp;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public Price getDefaultPrice() {
        return defaultPrice;
    }

    public void setDefaultPrice(Price defaultPrice) {
        this.defaultPrice = defaultPrice;
    }

    public Price getAlternatePrice() {
        return alternatePrice;
    }

    public void setAlternatePrice(Price alternatePrice) {
        this.alternatePrice = alternatePrice;
    }

    /**
     * Returns the literal PAID when there is no default price. Otherwise EUR, USD and GBP get a
     * leading €, $ or £, other currencies get no symbol, and the amount is appended as it prints.
     * A USD price whose amount prints as 0.99 gives $0.99.
     */
    public String getPriceAsString() {
        String aux;
        if (defaultPrice == null) {
            aux = "PAID";
        } else {
            StringBuilder sb = new StringBuilder();
            if (defaultPrice.getCurrency().equals("EUR")) {
                sb.append("\u20ac");
            } else if (defaultPrice.getCurrency().equals("USD")) {
                sb.append("$");
            } else if (defaultPrice.getCurrency().equals("GBP")) {
                sb.append("\u00A3");
            }
            sb.append(defaultPrice.getAmmount());
            aux = sb.toString();
        }
        return aux;
    }

    /**
     * Returns an empty string when there is no alternate price. Otherwise it wraps the price in
     * parentheses after a tilde, with the same symbol rules, so a EUR amount printing as 2.50
     * gives (~ €2.50).
     */
    public String getAlternatePriceAsString() {
        String aux;
        if (alternatePrice == null) {
            aux = "";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("(~ ");

            if (alternatePrice.getCurrency().equals("EUR")) {
                sb.append("\u20ac");
            } else if (alternatePrice.getCurrency().equals("USD")) {
                sb.append("$");
            } else if (alternatePrice.getCurrency().equals("GBP")) {
                sb.append("\u00A3");
            }
            sb.append(alternatePrice.getAmmount()).append(")");
            aux = sb.toString();
        }
        return aux;
    }

    /**
     * 0 because the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(categoryName);
        dest.writeInt(deviceType);
        dest.writeString(iconURL);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(packageName);
        dest.writeString(publisherName);
        dest.writeLong(releaseDate);
        dest.writeLong(releaseID);
        dest.writeInt(sdkLevel);
        dest.writeString(versionCode);
        dest.writeString(versionName);
        // The casts require the lists to be Serializable implementations such as LinkedList; a
        // list type that is not fails here with ClassCastException.
        dest.writeSerializable((Serializable) screenshotURLs);
        dest.writeSerializable((Serializable) permissions);
        dest.writeInt(paid ? 1 : 0);
        dest.writeInt(adult ? 1 : 0);
        dest.writeInt(updateApp ? 1 : 0);
        dest.writeDouble(rating);
        dest.writeSerializable(defaultPrice);
        dest.writeSerializable(alternatePrice);
    }

    /**
     * Only id contributes, matching equals. The long is folded into an int by XOR of its two
     * halves: id 5 gives 31 + 5 = 36, and NO_ID (-1) folds to 0, giving 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    /**
     * Equal when the exact class matches and the ids are the same. Names, prices and all other
     * fields are ignored, so two instances with the same id but different data compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Application other = (Application) obj;
        if (id != other.id)
            return false;
        return true;
    }
}
