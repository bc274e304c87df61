/*
 * Parse "PKPass" record that exposes only its stored serial number.
 */
package net.belviren.boardwalkapp.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("PKPass")
public class PKPass extends ParseObject {

    public String getSerialNumber() {
        return getString("serialNumber");
    }
}
