/*
 * Captures one tag read as a map of display fields at construction: first-read time in local and
 * GMT form, EPC, user memory and TID when present (each as hex and formatted), and location for
 * API reads. The map can be handed to the V8 JavaScript runtime or turned into JSON or
 * comma-separated lines. The response and override fields are public and are not set here.
 */
package com.elrolor.turckrfid2;

import android.location.Location;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.nordalio.api.UgiTag;
import com.nordalio.api.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoundTag {
    public FoundTag(UgiTag tag, boolean isForApi, String epcFormat, String userFormat) {
        this.tag = tag;
        // Location is requested only for API reads, and when it is null the map gets no "location"
        // entry and the CSV line no coordinates.
        if (isForApi)
            location = UgiLocation.getLocation();

        jsonTag = new HashMap<>();

        jsonTag.put("localtime", ElrolorRfidUtil.getLocaltime(tag.getFirstRead()));
        jsonTag.put("gmttime", ElrolorRfidUtil.getGmttime(tag.getFirstRead()));

        jsonTag.put("epcHex", tag.getEpc().toString());
        jsonTag.put("epc", ElrolorRfidUtil.bytesToDisplayString(tag.getEpc().toBytes(), epcFormat));

        if (tag.getUserBytes() != null) {
            jsonTag.put("userHex", Util.byteArrayToHexString(tag.getUserBytes()));
            jsonTag.put("user", ElrolorRfidUtil.bytesToDisplayString(tag.getUserBytes(), userFormat));
        }

        if (tag.getTidBytes() != null) {
            jsonTag.put("tidHex", Util.byteArrayToHexString(tag.getTidBytes()));
            // TID bytes are always formatted with "Epc", whatever formats were passed in.
            jsonTag.put("tid", ElrolorRfidUtil.bytesToDisplayString(tag.getTidBytes(), "Epc"));
        }

        if (location != null) {
            HashMap<String, Object> locationMap = new HashMap<String, Object>();
            locationMap.put("latitude", location.getLatitude());
            locationMap.put("longitude", location.getLongitude());
            locationMap.put("altitude", location.getAltitude());
            // Accuracy is a float and is widened so all four location values are doubles.
            locationMap.put("accuracy", (double)location.getAccuracy());
            jsonTag.put("location", locationMap);
        }
    }

    public UgiTag tag;
    public Map<String, Object> jsonTag;
    public Location location;
    public String responseUrl;
    public String responseHtml;
    public String responseMessage;
    public String overrideLabelText;
    public String overrideDetailText;

    public V8Object getV8Object() {
        return (V8Object)ElrolorRfidApp.javascript().v8ObjectFromObject(jsonTag, null);
    }

    /**
     * Each element is released after push because the array keeps its own reference; the returned
     * array belongs to the caller to release.
     */
    public static V8Array getTagsV8Array(List<FoundTag> tags) {
        V8Array array = new V8Array(ElrolorRfidApp.javascript().getRuntime());
        for (FoundTag foundTag : tags) {
            V8Object v8FoundTag = foundTag.getV8Object();
            array.push(v8FoundTag);
            v8FoundTag.release();
        }
        return array;
    }

    public static String formatTags(List<FoundTag> tags, String outputFormat) {
        // Any format other than "json" produces CSV.
        if (outputFormat.equals("json")) {
            List<Map<String, Object>> jsonTags = new ArrayList<Map<String, Object>>();
            for (FoundTag foundTag : tags)
                jsonTags.add(foundTag.jsonTag);
            return Util.jsonObjectToString(jsonTags, false);
        }
        else {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (FoundTag foundTag : tags) {
                // Rows are joined with newlines, with no trailing newline.
                if (!first) sb.append('\n');
                sb.append(foundTag.formatCsv());
                first = false;
            }
            return sb.toString();
        }
    }

    /**
     * Columns appear only when present, so a tag with EPC and user data but no TID gives
     * "epc,user", and the column positions shift between tags.
     */
    private String formatCsv() {
        String result = (String)jsonTag.get("epc");
        String s = (String)jsonTag.get("tid");
        if (s != null)
            result += "," + s;
        s = (String)jsonTag.get("user");
        if (s != null)
            result += "," + s;
        if (location != null)
            result += "," + UgiLocation.getLatLongString(location);
        return result;
    }
}
