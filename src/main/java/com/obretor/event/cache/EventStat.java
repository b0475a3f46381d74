package com.obretor.event.cache;

import com.obretor.common.SdkUtil;
import com.obretor.push.model.JsonModel;

import org.json.JSONObject;

public final class EventStat extends JsonModel {
    public int    eventType  = 0;
    public String messageId  = "";
    public int    bindType   = 0;
    public int    actionType = 0;

    @Override
    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("et", eventType);
            json.putOpt("mi", messageId);
            json.putOpt("bd", bindType);
            json.putOpt("at", actionType);
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) {
        if (json != null) {
            try {
                if (json.has("et")) {
                    eventType = json.optInt("et");
                }
                if (json.has("mi")) {
                    messageId = json.optString("mi");
                }
                if (json.has("bd")) {
                    bindType = json.optInt("bd");
                }
                if (json.has("at")) {
                    actionType = json.optInt("at");
                }
            } catch (Exception e) {
                SdkUtil.logException(e);
            }
        }
    }
}
