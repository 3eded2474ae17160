/*
 * Mutable name and code pair used as an element of a Country's states list. It defines no equals
 * or hashCode, so instances compare by identity.
 */
package com.calviria.sociomall.domain;

/**
 * State (region) of a country, with its display name and code.
 */
public class State {

    private String name, code;

    public State() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
