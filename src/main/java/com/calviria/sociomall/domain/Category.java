/*
 * Wraps a category name. Because toString returns the field as it is, a Category built with null
 * returns null from toString.
 */
package com.calviria.sociomall.domain;

/**
 * Application category, known only by its name. toString returns the name so a category can be
 * shown directly in an ArrayAdapter.
 */
public class Category {

    private String name;

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
