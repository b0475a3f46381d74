/*
 * Holds one aggregated state entry, with its type, name, label and version plus a map from an
 * action key to a count, and converts it to and from JSON through the JsonModel hooks.
 * readStateFile fills one per stored record, with a single count of 1.
 */
package com.obretor.event.cache;

import android.text.TextUtils;

import com.obretor.common.SdkUtil;
import com.obretor.push.model.JsonModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class StateEventRecord extends JsonModel
{
	protected int type = 0;
	protected String name = "";
	protected String label = "";
	protected int version = 0;
	protected Map<String, Integer> counts;

	public final String getFirstKey()
	{
		// Returns the first key in the map's iteration order, which for the HashMap built by
		// fromJson is unspecified; null or empty counts give an empty string.
		if(counts == null || counts.isEmpty()) return "";
		
		for(Map.Entry<String, Integer> entry : counts.entrySet())
		{
			return entry.getKey();
		}
		return "";
	}

	@Override
	protected final JSONObject toJson()
	{
		JSONObject object = new JSONObject();
		
		try
		{
			object.putOpt("", type);
			
			// A null or empty name or label is written as an empty string, so both fields are
			// always present in the output.
			if(!TextUtils.isEmpty(name))
			{
				object.putOpt("", name);
			}
			else
			{
				object.putOpt("", "");
			}
			
			if(!TextUtils.isEmpty(label))
			{
				object.putOpt("", label);
			}
			else
			{
				object.putOpt("", "");
			}
			
			object.putOpt("", version);
			
			// Counts are written as a nested object only when there is at least one entry;
			// otherwise the field is left out.
			if(counts != null && !counts.isEmpty())
			{
				JSONObject data = new JSONObject();
				for(Map.Entry<String, Integer> entry : counts.entrySet())
				{
					data.putOpt(entry.getKey(), entry.getValue().intValue());
				}
				object.putOpt("", data);
			}
		}
		catch(Exception exception)
		{
			SdkUtil.logException(exception);
		}
		return object;
	}

	@Override
	protected final void fromJson(JSONObject object)
	{
		if(object == null) return;
		
		try
		{
			// Each field is read only when present, so missing fields keep their current values.
			if(object.has(""))
			{
				type = object.optInt("");
			}
			
			if(object.has(""))
			{
				name = object.optString("");
			}
			
			if(object.has(""))
			{
				label =  object.optString("");
			}
			
			if(object.has(""))
			{
				version =  object.optInt("");
			}
			
			if(object.has(""))
			{
				// Counts are rebuilt from the nested object; a non-integer count throws, is
				// logged, and leaves only the entries read before it.
				counts =  new HashMap<String, Integer>();
				JSONObject countsObject = object.optJSONObject("");
				Iterator<String> iterator = countsObject.keys();
				while(iterator.hasNext())
				{
					String key = iterator.next();
					int count = countsObject.getInt(key);
					counts.put(key, count);
				}
			}
		}
		catch(Exception exception)
		{
			SdkUtil.logException(exception);
		}
	}
}
