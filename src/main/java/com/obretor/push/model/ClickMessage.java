/*
 * Click report body pairing an int app id with a message id. Missing keys parse to the same 0 and
 * "" as the defaults, so an empty message and an unparsed one look the same.
 */
package com.obretor.push.model;

import com.obretor.common.SdkUtil;

import org.json.JSONObject;

public final class ClickMessage extends JsonModel {
    public int    appId     = 0;
    public String messageId = "";

    @Override
    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("appId", appId);
            json.putOpt("messageId", messageId);
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) {
        appId = json.optInt("appId");
        messageId = json.optString("messageId");
    }
}
