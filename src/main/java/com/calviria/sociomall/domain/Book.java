/*
 * Holds a book's catalogue data and flattens it into a Parcel so it can travel inside Intents and
 * saved state. writeToParcel and the Parcel constructor must list the fields in the same order,
 * and the platform rebuilds instances through CREATOR. Booleans travel as the ints 1 and 0, and
 * the screenshot list travels as a Java-serialized object. Because only id decides equality, every
 * book still holding NO_ID equals every other such book, so they collapse to one entry in a
 * HashSet or map.
 */
package com.calviria.sociomall.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * E-book record passed between components as a Parcelable. Equality and hashing use only id.
 */
public class Book implements Parcelable {

    /**
     * Default id for a Book that has not been given one.
     */
    public static final long NO_ID = -1;
    /**
     * Android looks up this public static field by the name CREATOR to rebuild a Book from a
     * Parcel, so its name and modifiers must not change.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        // Lets the platform allocate a typed Book[] when unparcelling an array; the entries start
        // null.
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
    /**
     * Starts at NO_ID so a freshly built Book can be told apart from one given a real id.
     */
    private long id = NO_ID;
    private boolean paid, adult;
    private double rating;
    private String title, publisherName, author, isbn, language, releaseYear, genre, description;
    private String iconURL;
    /**
     * Starts as an empty list so getScreenshotURLs returns non-null unless setScreenshotURLs is
     * given null.
     */
    private List<String> screenshotURLs = new ArrayList<String>();
    private List<Comment> comments;

    public Book() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them. comments is not parcelled, so
     * it is null after a round trip; screenshotURLs is never null.
     */
    public Book(Parcel in) {
        id = in.readLong();
        title = in.readString();
        // A stored 1 reads as true; any other int reads as false.
        paid = in.readInt() == 1;
        adult = in.readInt() == 1;
        rating = in.readDouble();
        publisherName = in.readString();
        author = in.readString();
        isbn = in.readString();
        language = in.readString();
        releaseYear = in.readString();
        genre = in.readString();
        description = in.readString();
        iconURL = in.readString();
        // This is an unchecked cast. A null that was written reads back as null, and the empty
        // list from the field initialiser is then kept.
        List<String> urls = (List<String>) in.readSerializable();
        if (urls != null) {
            screenshotURLs = urls;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setReleaseYear(String releaseYear) {
        this.releaseYear = releaseYear;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public List<String> getScreenshotURLs() {
        return screenshotURLs;
    }

    public void setScreenshotURLs(List<String> screenshotURLs) {
        this.screenshotURLs = screenshotURLs;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format read back by Book(Parcel). Adding or moving a
        // field needs the same change there, or every later field is read from the wrong position.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeInt(paid ? 1 : 0);
        dest.writeInt(adult ? 1 : 0);
        dest.writeDouble(rating);
        dest.writeString(publisherName);
        dest.writeString(author);
        dest.writeString(isbn);
        dest.writeString(language);
        dest.writeString(releaseYear);
        dest.writeString(genre);
        dest.writeString(description);
        dest.writeString(iconURL);
        // The list's runtime class must implement Serializable for this cast to succeed; the
        // default ArrayList does.
        dest.writeSerializable((Serializable) screenshotURLs);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id to 32 bits by XOR of its high and low halves, then adds it to 31.
        // For example, id 5 gives 36, and NO_ID (-1) folds to 0 and gives 31.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so an instance of a subclass never equals a Book with
        // the same id.
        if (getClass() != obj.getClass())
            return false;
        Book other = (Book) obj;
        if (id != other.id)
            return false;
        return true;
    }
}
