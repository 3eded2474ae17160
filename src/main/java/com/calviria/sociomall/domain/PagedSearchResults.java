/*
 * Generic holder for one page of results of element type T, together with the total count for the
 * whole search. It starts as an empty list with count -1 until its setters are called, so
 * getSearchResults is non-null unless null is set.
 */
package com.calviria.sociomall.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of search results plus the server's total result count. A count of -1 means there is
 * no total and no paging.
 */
public class PagedSearchResults<T> {

    private List<T> searchResults = new ArrayList<T>();
    private long searchResultsCount = -1;

    public PagedSearchResults() {}

    public List<T> getSearchResults() {
        return searchResults;
    }

    public void setSearchResults(List<T> searchResults) {
        this.searchResults = searchResults;
    }

    public long getSearchResultsCount() {
        return searchResultsCount;
    }

    public void setSearchResultsCount(long searchResultsCount) {
        this.searchResultsCount = searchResultsCount;
    }
}
