/*
 * Carries one stored state event as flat fields and converts it to and from JSON. AppeaseState
 * reuses some slots for other data: sdkVersion holds the bind type, packageName the message id and
 * retryCount the action type, while timestamp is the five-minute window start in seconds.
 */
package com.obretor.event.cache;

import com.obretor.common.SdkUtil;
import com.obretor.push.model.JsonModel;

import org.json.JSONObject;

public final class StateReportData extends JsonModel
{
	public int stateType = 0;
	public String packageName = "";
	public int sdkVersion = 0; //在appease统计中代表bindType
	public int retryCount = 0;
	public int networkType = 0;
	public String hostName = "";
	public long timestamp = 0;

	@Override
	public final JSONObject toJson()
	{
		JSONObject object = new JSONObject();
		try
		{
			object.putOpt("", stateType);
			object.putOpt("", packageName);
			object.putOpt("", sdkVersion);
			object.putOpt("", retryCount);
			object.putOpt("", networkType);
			object.putOpt("", hostName);
			object.putOpt("", timestamp);
		}
		catch (Exception exception)
		{
			SdkUtil.logException(exception);
		}

		return object;
	}

	@Override
	public final void fromJson(JSONObject object)
	{
		if (object == null)
			return;

		try
		{
			// Fields absent from the JSON keep their defaults or earlier values.
			if(object.has(""))
			{
				stateType = object.optInt("");
			}
			if(object.has(""))
			{
				packageName = object.optString("");
			}
			if(object.has(""))
			{
				sdkVersion = object.optInt("");
			}
			if(object.has(""))
			{
				retryCount = object.optInt("");
			}
			if(object.has(""))
			{
				networkType = object.optInt("");
			}
			if(object.has(""))
			{
				hostName = object.optString("");
			}
			if(object.has(""))
			{
				timestamp = object.optLong("");
			}
		}
		catch (Exception exception)
		{
			SdkUtil.logException(exception);
		}
	}
}
