/*
 * JSON body pairing an int app id with an alias. Missing keys parse as 0 and "", the same as the
 * defaults.
 */
package com.obretor.push.model;

import com.obretor.common.SdkUtil;

import org.json.JSONObject;

public final class AliasBody extends JsonModel {
    public int    appId = 0;
    public String alias = "";

    @Override
    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("appId", appId);
            json.putOpt("alias", alias);
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) {
        appId = json.optInt("appId");
        alias = json.optString("alias");
    }
}
