/*
 * Describes an app pack by name, description and logo URL, and parcels those three strings in a
 * fixed order so the pack can pass between components. Since equals and hashCode depend on name
 * alone, two packs with the same name and different descriptions are interchangeable as map keys.
 * The name should not be changed while an instance sits in a hashed collection.
 */
package com.calviria.sociomall.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * App pack (bundle) passed between components as a Parcelable. Equality and hashing use only the
 * name, which is also the bundle's REST key. The logo URL is optional and may be null.
 */
public class Bundle implements Parcelable {

    /**
     * Android finds this public static field by the name CREATOR to rebuild a Bundle from a
     * Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public Bundle createFromParcel(Parcel in) {
            return new Bundle(in);
        }

        public Bundle[] newArray(int size) {
            return new Bundle[size];
        }
    };
    private String name, description, logoURL;

    public Bundle() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    public Bundle(Parcel in) {
        name = in.readString();
        description = in.readString();
        logoURL = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Bundle(Parcel) constructor. writeString accepts null, so an
        // unset field round-trips as null.
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(logoURL);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null name hashes as 0, which matches equals treating two null names as equal. A
        // non-null name gives 31 + name.hashCode().
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Bundle other = (Bundle) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }
}
