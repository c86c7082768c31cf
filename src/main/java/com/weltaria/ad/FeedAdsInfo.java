/*
 * Holds a caller-supplied map of feed-ad content and reads single entries as strings.
 */
package com.weltaria.ad;

import java.util.HashMap;

public class FeedAdsInfo {
    public HashMap<String, Object> content;

    /**
     * Returns an empty string when the map is null or the key maps to null; otherwise it returns
     * the value's toString().
     */
    public String getContentValue(String key) {
        String strValue = "";
        if (null != content) {
            Object cValue = content.get(key);
            if (null != cValue) {
                strValue = cValue.toString();
            }
        }
        return strValue;
    }

    public void setContent(HashMap<String, Object> content) {
        this.content = content;
    }

    public HashMap<String, Object> getContent() {
        return content;
    }
}
