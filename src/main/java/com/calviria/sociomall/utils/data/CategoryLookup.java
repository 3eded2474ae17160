package com.calviria.sociomall.utils.data;

import com.calviria.sociomall.domain.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton that holds
 * instances of Category loaded from the API in a hashmap manager, keeps
 * repeated calls for a list of categories to a minimum.
 */
public class CategoryLookup {

    /**
     * Stores category instances mapped to Strings representing their name.
     */
    private HashMap<String, Category> categoriesMap = new HashMap<String, Category>();

    private static CategoryLookup instance;

    private CategoryLookup() {
    }

    /**
     * Created on first use; every caller shares the same instance and map.
     */
    public static CategoryLookup getDefaultLookup() {
        if (instance == null) {
            synchronized (CategoryLookup.class) {
                instance = new CategoryLookup();
            }
        }
        return instance;
    }

    /**
     * Registers a category under the given name.
     *
     * @param name   String representing category name.
     * @param category Category object instance
     */
    public void registerCategory(final String name, final Category category) {
        // Registering an existing name replaces the earlier category.
        categoriesMap.put(name, category);
    }

    /**
     * Searches the HashMap of registered categories for a Category with such a
     * name and returns it.
     *
     * @param categoryName Name of the category to look up.
     * @return instance of Category or NULL object if such a name is not present
     * in the HashMap.
     */
    public Category lookup(final String categoryName) {
        // Returns null when the name was never registered.
        return categoriesMap.get(categoryName);
    }

    /**
     * Returns the list of all categories registered in the HashMap, sorted by name
     *
     * @return List<Category>  of all categories registered in the HashMap
     */
    public List<Category> lookupAll() {
        // A new list is built on each call, so callers can change it without touching the map. It
        // is empty, not null, when nothing is registered.
        final List<Category> allCategories = new ArrayList<Category>(categoriesMap.values());
        Collections.sort(allCategories, new Comparator<Category>() {
            @Override
            public int compare(final Category category1, final Category category2) {
                // String ordering is case-sensitive, so "Zoo" sorts before "apps". A category with
                // a null name throws here.
                return category1.getName().compareTo(category2.getName());
            }
        });
        return allCategories;
    }
}
