/*
 * Mutable bean holding a review's text and its author's username. Both are filled through setters
 * after the no-argument constructor and stay null until set.
 */
package com.calviria.sociomall.domain;

/**
 * User review of an application or a book.
 */
public class Comment {

    private String content, username;

    public Comment() {}

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
