/*
 * Mutable bean for a server-supplied zone whose code and name are set after construction. It
 * shares its simple name with java.util.TimeZone, so a file that needs both must fully qualify one
 * of them.
 */
package com.calviria.sociomall.domain;

/**
 * Time zone offered by the server: a display name and a code holding the UTC offset in hours
 * (such as "5.5" or "-3"). Equality and hashing use code and name, so zones sharing an offset stay
 * distinct.
 */
public class TimeZone {

    private String name, code;

    public TimeZone() {}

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

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same scheme as Country: 31 + hash(code), then times 31 plus hash(name), with
        // nulls counting 0. Zones that are equal under equals therefore also hash equal.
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
        TimeZone other = (TimeZone) obj;
        // code is compared first and then name. Both must match, with null matching only null.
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
