/*
 * Implements IPushProvider by forwarding each call through reflection to a plugin object loaded by
 * class name. init stores the context, and the other methods look up the plugin with that stored
 * context. When the plugin cannot be loaded, each call other than init does nothing and returns
 * null, false or 0.
 */
package com.obretor.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obretor.common.SdkUtil;
import com.obretor.plugin.IPushProvider;

public final class StatProviderBridge implements IPushProvider
{
	private Context context;
	private Object statProvider;
	
	public StatProviderBridge(){}

	/**
	 * The loaded instance is cached; a failed load leaves the field null, so the next call tries
	 * to load again. Synchronization stops concurrent callers from loading it twice.
	 */
	private synchronized Object getStatProvider(Context context)
	{
		String className = "com.obretor.stat.api.StatProvider";
		if(statProvider == null)
		{
			statProvider = SdkUtil.loadPluginInstance(context, className);
		}
		return statProvider;
	}

	private boolean hasStatProvider(Context context)
	{
		return getStatProvider(context) != null;
	}

	@Override
	public void init(Context context)
	{
		this.context = context;
		if(hasStatProvider(context)) 
		{
			Class[] paramType = new Class[] { Context.class };
			Object[] params   = new Object[] { this.context };
			// The plugin's init gets the same context, passed as its single Context parameter.
			SdkUtil.invokeMethod(getStatProvider(context), "init", paramType, params);
		}
	}
	
	@Override
	public boolean onCreate()
	{
		boolean result = false;
		if(hasStatProvider(context)) 
		{
			Boolean res = (Boolean)SdkUtil.invokeMethod(getStatProvider(context), "onCreate", null, null);
			// A null result from invokeMethod is read as false.
			result = res == null ? false : res;
		}
		return result;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor result = null;
		if(hasStatProvider(context)) 
		{
			Class[] paramType = new Class[] { Uri.class, String[].class, String.class, String[].class, String.class };
			Object[] params   = new Object[] { uri, projection, selection, selectionArgs, sortOrder };
			// The plugin's result is cast to Cursor and returned as it is, null included.
			result = (Cursor)SdkUtil.invokeMethod(getStatProvider(context), "query", paramType, params);
		}
		return result;            
	}

	@Override
	public String getType(Uri uri)
	{
		String result = null;
		if(hasStatProvider(context)) 
		{
			Class[] paramType = new Class[] { Uri.class };
			Object[] params   = new Object[] { uri };
			result = (String)SdkUtil.invokeMethod(getStatProvider(context), "getType", paramType, params);
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri result = null;
		if(hasStatProvider(context)) 
		{
			Class[] paramType = new Class[] { Uri.class, ContentValues.class };
			Object[] params   = new Object[] { uri, values };
			result = (Uri)SdkUtil.invokeMethod(getStatProvider(context), "insert", paramType, params);
		}
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int result = 0;
		if(hasStatProvider(context)) 
		{
			Class[] paramType = new Class[] { Uri.class, String.class, String[].class };
			Object[] params   = new Object[] { uri, selection, selectionArgs };
			Integer res = (Integer)SdkUtil.invokeMethod(getStatProvider(context), "delete", paramType, params);
			// A null result from invokeMethod is read as 0 rows deleted.
			result = res == null ? 0 : res;
		}
		return result;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int result = 0;
		if(hasStatProvider(context)) 
		{
			Class[] paramType = new Class[] { Uri.class, ContentValues.class, String.class, String[].class };
			Object[] params   = new Object[] { uri, values, selection, selectionArgs };
			Integer res = (Integer)SdkUtil.invokeMethod(getStatProvider(context), "update", paramType, params);
			// A null result from invokeMethod is read as 0 rows updated.
			result = res == null ? 0 : res;
		}
		return result;
	}
}
