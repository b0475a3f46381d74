/*
 * JSON body listing apps to add, in the form {"apps":[{"appId":1},…]}. Each entry reads and writes
 * its own fields through AppEntry.
 */
package com.obretor.push.model;

import com.obretor.common.SdkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AddAppBody extends JsonModel {
    public List<AppEntry> apps = new ArrayList<AppEntry>();

    @Override
    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray arr = new JSONArray();
        for (AppEntry app : apps) {
            arr.put(app.toJson());
        }
        try {
            json.putOpt("apps", arr);
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) {
        // The list is replaced, not added to, so parsing twice never duplicates entries. A missing
        // or non-array "apps" key leaves the list empty.
        apps = new ArrayList<AppEntry>();
        JSONArray arr = json.optJSONArray("apps");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            AppEntry app = new AppEntry();
            app.fromJson(arr.optJSONObject(i));
            apps.add(app);
        }
    }
}
