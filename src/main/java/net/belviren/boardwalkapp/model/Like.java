/*
 * Parse "Like" record linking a page to a user. Removal is stored as a flag rather than a
 * deletion, and a testing flag can be set.
 */
package net.belviren.boardwalkapp.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Like")
public class Like extends ParseObject {
    public Page getPage() {
        return (Page)getParseObject("page");
    }

    public void setPage(Page page) {
        put("page", page);
    }

    public void setUser(ParseUser user) {
        put("user", user);
    }

    public boolean isRemoved() {
        return getBoolean("removed");
    }

    public void setRemoved(boolean removed) {
        put("removed", removed);
    }

    public void setTesting(boolean testing) { put("testing", testing); }
}
