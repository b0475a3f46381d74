/*
 * Statistics body holding one string id, written as {"statId":…}. A missing key parses as "".
 */
package com.obretor.push.model;

import com.obretor.common.SdkUtil;

import org.json.JSONObject;

public final class StatLog extends JsonModel {
    public String statId = "";

    @Override
    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("statId", statId);
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) {
        statId = json.optString("statId");
    }
}
