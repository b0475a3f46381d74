/*
 * Body with an app id and a set of tags. The tags travel as one comma-joined string, so the set
 * {1, 5} is sent as "1,5" or "5,1", in the set's iteration order.
 */
package com.obretor.push.model;

import com.obretor.common.SdkUtil;
import com.obretor.util.StringCodec;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class TagBody extends JsonModel {
    public int        appId = 0;
    public Set<Short> tags  = new HashSet<Short>();

    @Override
    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("appId", appId);
            json.putOpt("tags", StringCodec.formatShortSet(tags));
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) {
        appId = json.optInt("appId");
        // A missing "tags" key gives "", which parses to an empty set. A non-numeric item throws
        // NumberFormatException, and parse does not catch it because it catches only
        // JSONException.
        tags = StringCodec.parseShortSet(json.optString("tags"));
    }
}
