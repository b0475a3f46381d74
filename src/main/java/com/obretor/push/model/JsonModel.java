/*
 * Base class of every request and message body. Subclasses map their fields to and from a
 * JSONObject, and this class adds conversion to and from strings. It also provides a factory that
 * picks the body class for a stored request-type ordinal.
 */
package com.obretor.push.model;

import com.obretor.common.SdkUtil;
import com.obretor.event.cache.EventStateCache;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel {
    protected abstract JSONObject toJson();

    protected abstract void fromJson(JSONObject json);

    public String toJsonString() {
        return toJson().toString();
    }

    public void parse(String text) {
        try {
            // Only JSONException is caught. On malformed text the fields keep the values they had,
            // usually their defaults.
            fromJson(new JSONObject(text));
        } catch (JSONException e) {
            SdkUtil.logException(e);
        }
    }

    /**
     * Add and delete tag requests share TagBody, and bind and unbind alias requests share
     * AliasBody. EventStateRequest falls to the default and gets an EventStateCache. An ordinal
     * outside 0 to 8 throws in fromOrdinal before the switch is reached.
     */
    public static JsonModel forType(int ordinal) {
        switch (RequestType.fromOrdinal(ordinal)) {
            case AddAppRequest:
                return new AddAppBody();
            case DeleteAppRequest:
                return new DeleteAppBody();
            case AddTagRequest:
            case DeleteTagRequest:
                return new TagBody();
            case BindAliasRequest:
            case UnbindAliasRequest:
                return new AliasBody();
            case ClickMessageRequest:
                return new ClickMessage();
            case LogStatisticsRequest:
                return new StatLog();
            default:
                return new EventStateCache();
        }
    }
}
