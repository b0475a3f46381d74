/*
 * JSON body with the ids of apps to delete, as {"appIds":[3,7]}.
 */
package com.obretor.push.model;

import com.obretor.common.SdkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeleteAppBody extends JsonModel {
    public List<Integer> appIds = new ArrayList<Integer>();

    @Override
    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONArray(Collection) builds the array from the current list contents.
            json.putOpt("appIds", new JSONArray(appIds));
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) {
        appIds = new ArrayList<Integer>();
        JSONArray arr = json.optJSONArray("appIds");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            // optInt returns 0 for an element that is not numeric, so such an element becomes app
            // id 0 rather than being skipped. A missing array gives an empty list.
            appIds.add(arr.optInt(i));
        }
    }
}
