/*
 * Plain bean for a country and its list of State entries, filled through setters. equals and
 * hashCode combine code and then name, with null matching null. Two countries with the same code
 * and name but different state lists are therefore equal and hash alike.
 */
package com.calviria.sociomall.domain;

import java.util.List;

/**
 * Country with its ISO code, display name and states. Equality and hashing use code and name;
 * the states are left out.
 */
public class Country {

    private String name, code;
    private List<State> states;

    public Country() {}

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

    public List<State> getStates() {
        return states;
    }

    public void setStates(List<State> states) {
        this.states = states;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Starts from 31 + hash(code), then multiplies by 31 and adds hash(name), where a null
        // field counts 0. For example, both fields null gives 31 * 31 = 961.
        result = prime * result + ((code == null) ? 0 : code.hashCode());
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
        Country other = (Country) obj;
        // Null-safe comparison: null matches only null, and otherwise String.equals decides. name
        // is checked the same way below.
        if (code == null) {
            if (other.code != null)
                return false;
        } else if (!code.equals(other.code))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }
}
