/*
 * Envelope sent in PushDispatcher broadcasts. It carries a type, a package name and an optional
 * nested body. Only the type "appease_state" has a body class (EventStat), so for any other type
 * the body is dropped on parsing.
 */
package com.obretor.push;

import com.obretor.common.SdkUtil;
import com.obretor.event.cache.EventStat;
import com.obretor.push.model.JsonModel;

import org.json.JSONObject;

public final class PushMessage extends JsonModel {
    public String    type        = "";
    public String    packageName = "";
    public JsonModel data;

    @Override
    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("type", type);
            json.putOpt("packageName", packageName);
            // The body is nested as a JSON string, not an object, which is why fromJson passes it
            // to parse. putOpt with null leaves the "data" key out.
            json.putOpt("data", data == null ? null : data.toJsonString());
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) {
        type = json.optString("type");
        packageName = json.optString("packageName");
        // For any other type, data keeps whatever value it had before parsing.
        if ("appease_state".equals(type)) {
            data = new EventStat();
            data.parse(json.optString("data"));
        }
    }
}
