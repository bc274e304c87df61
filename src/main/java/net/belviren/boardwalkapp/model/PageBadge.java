/*
 * Parse "PageBadge" record with one image file under image333. prefetchImage starts a background
 * download unless the file is missing or already in memory.
 */
package net.belviren.boardwalkapp.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

@ParseClassName("PageBadge")
public class PageBadge extends ParseObject {
    public ParseFile getImage333() { return getParseFile("image333"); }

    public void prefetchImage() {
        ParseFile image333 = getImage333();
        if (image333 == null) return;
        if (image333.isDataAvailable()) return;
        image333.getDataInBackground();
    }
}
