/*
 * Buffers app retention state events on disk and later hands them to a send queue. sendStateToHost
 * wraps an event in a PushMessage and dispatches it at once to the host read from the SDK's
 * content provider. serializeStateData instead turns an event into a StateReportData record and
 * appends it, encoded, to a file in the app's files directory named after the current five-minute
 * window. sendStateDataToServer later scans that directory and, for each file from an earlier
 * window, reads all its records back, merges them into one EventStateCache JSON string, queues it
 * via sendFileState and deletes the file once it is queued. Writing and reading share one format:
 * a single length character followed by that many encoded characters.
 */
package com.obretor.event.cache;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obretor.common.SdkUtil;
import com.obretor.update.UpdateManager;
import com.obretor.util.ActionResultEvent;
import com.obretor.util.DeviceInfo;
import com.obretor.util.StringCodec;
import com.obretor.push.PushDispatcher;
import com.obretor.push.PushManager;
import com.obretor.push.PushMessage;
import com.obretor.push.ProviderUtil;
import com.obretor.push.PushConfig;
import com.obretor.push.StateQueue;
import com.obretor.push.protocol.StateRequestHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 此类用来提供处理APP用户留存率状态数据的方法
 *
 */
public final class AppeaseState
{
	//文件时间戳的划分间隔,单位毫秒
	private static long intervalMillis = 5 * 60 * 1000;
	

	//时间戳单位为秒
	private static long stampUnit = 5 * 60;

	/**
	 * 
	 * 状态数据上报接口
	 * 
	 * @param context,上下文
	 * @param eventId,状态事件的ID
	 * @param messageId,推送的ID
	 * @param bindType,绑定的类型
	 * @param actionType,动作的类型
	 * @return true,上报状态事件成功,false,上报状态事件失败.
	 */
	public static boolean sendStateToHost(Context context, int eventId, String messageId,
			int bindType, int actionType)
	{
		// An empty messageId or a zero bindType is rejected before anything is built, so such
		// calls always return false.
		boolean result = false;
		if(TextUtils.isEmpty(messageId) || bindType == 0)
		{
			return result;
		}
		try
		{
			// Ids longer than 20 characters keep only their first 20, e.g. a 32-character id keeps
			// characters 0 to 19.
			String shortMessageId = messageId.length() > 20 ? messageId.substring(0, 20): messageId;

			EventStat stateData = new EventStat();
			stateData.messageId = shortMessageId;
			stateData.bindType = bindType;
			stateData.actionType = actionType;
			stateData.eventType = eventId;
			
			PushMessage obj = new PushMessage();
			obj.type = "appease_state";
			obj.packageName = context.getPackageName();
			obj.data = stateData;
			// The host comes from getServiceHost and is null when the provider lookup fails;
			// result turns true as soon as send returns without throwing, which says nothing about
			// delivery.
			PushDispatcher.send(context, obj, getServiceHost(context));
			result = true;
		}
		catch (Exception e)
		{
			SdkUtil.logError("AppeaseState, sendStateDataToHost UncaughtException");
			SdkUtil.logException(e);
		}
		return result;
	}

	/**
	 * 从默认内容提供者获取发送状态数据所使用的的host地址
	 * 
	 * @param context 应用程序context
	 * @return 返回默认内容提供者中保存的host地址。
	 */
	private static String getServiceHost(Context context)
	{
		// Queries the provider, converts the cursor with ProviderUtil.toContentValues and returns
		// its service_host value; any exception while acquiring, querying or converting is logged
		// and yields null.
		Uri uri = ProviderUtil.getQueryUri(context);
		ContentValues values = null;
		try
		{
			ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(
							ProviderUtil.getProviderUri(context));
			Cursor cursor = provider.query(uri, null, null, null, null);
			values = ProviderUtil.toContentValues(cursor);
			provider.release();
			return values == null ? null : (String) values.get("service_host");
		}
		catch (Exception exception)
		{
			SdkUtil.logException(exception);
		}
		return null;
	}

	/**
	 *
	 * 客户端保存状态数据.
	 * 
	 * @param context,发送状态数据的上下文.
	 * @param message,评估APP用户留存率上报状态的数据格式.
	 * @return true 序列化状态数据成功,false,序列化状态数据失败.
	 */
	public static boolean serializeStateData(Context context, PushMessage message)
	{
		boolean bRet = false;
		// A null message and one whose JSON form is empty are both refused before the payload is
		// touched.
		if (message == null || TextUtils.isEmpty(message.toJsonString()))
		{
			SdkUtil.logError("AppeaseState, serializeData,data is null.");
			return bRet;
		}

		try
		{
			// The payload must be an EventStat; any other type throws ClassCastException, which
			// the catch below turns into a false return.
			EventStat stateInfo = (EventStat)message.data;
			if(stateInfo == null)
			{
				SdkUtil.logError("AppeaseState, serializeData,stateData is null.");
				return bRet;
			}

			StateReportData stateStorageData = new StateReportData();
			// 序列化时间戳，保存时间精确到五分钟的时间戳
			stateStorageData.timestamp = getTimeStamp(DeviceInfo.getCurrentTime(context));
			stateStorageData.stateType = stateInfo.eventType;
			// Network type and host come from the package's PushConfig; without a config they keep
			// their defaults of 0 and an empty string.
			PushConfig configData = PushManager.getConfig(message.packageName);
			if (configData != null) {
				// 序列化网络类型
				stateStorageData.networkType = configData.networkType;
				if (!TextUtils.isEmpty(configData.hostName)) {
					// 序列化上报数据的服务器地址
					stateStorageData.hostName = configData.hostName;
				}
			}
			// EventStat fields go into differently named slots: bindType as sdkVersion, messageId
			// as packageName and actionType as retryCount; readStateFile relies on the same
			// mapping when it rebuilds records.
			stateStorageData.sdkVersion = stateInfo.bindType;
			stateStorageData.packageName = stateInfo.messageId;
			stateStorageData.retryCount = stateInfo.actionType;
			// getStateDataFilePath returns the existing file for this window or creates it, so
			// repeated calls within one window keep appending to one file.
			String name = getStateDataFilePath(context, "" + stateStorageData.timestamp);
			if(TextUtils.isEmpty(name)) return bRet;
			File file = new File(name);
			// 序列化AppeaseState 到JSON串写入到文件内部；
			SdkUtil.logDebug("AppeaseState", "stateStorageData.toJson() is " + stateStorageData.toJsonString());
			bRet = writeStateFile(stateStorageData.toJsonString(), file);
		}
		catch (Exception e)
		{
			SdkUtil.logError("AppeaseState, serializeData UncaughtException");
			SdkUtil.logException(e);
		}
		return bRet;
	}

	/**
	 * 将Json串写到指定文件内，并做编码.
	 * @param json 要写入到文件的Json串.
	 * @param file 存储Json串的文件.
	 * @return 是否写文件成功.
	 */
	private static boolean writeStateFile(String json, File file)
	{
		boolean bRet = true;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try
		{
			// The stream opens in append mode, so each call adds one record after those already in
			// the file.
			fos = new FileOutputStream(file, true);
			osw = new OutputStreamWriter(fos, "UTF-8");
			bw = new BufferedWriter(osw);			
			String encodingStr = StringCodec.encode(json);
			// 先写入一个字符作为长度，再写入编码后的内容
			bw.write(encodingStr.length());
			bw.write(encodingStr);

			// All three layers are flushed before closing; failures in the close calls below are
			// ignored and do not change the result.
			bw.flush();
			osw.flush();
			fos.flush();
		}
		catch (Exception e)
		{
			SdkUtil.logException(e);
			bRet = false;
		}
		finally
		{
			if (bw != null)
			{
				try
				{
					bw.close();
				}
				catch (IOException e)
				{
				}
			}
			if (osw != null)
			{
				try
				{
					osw.close();
				}
				catch (IOException e)
				{
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return bRet;
	}

	/**
	 * 将文件里面的Json串返回.
	 * 
	 * @param filePath 存储Json串的文件路径.
	 * @return 返回文件里面的Json串
	 */
	private static String readStateFile(String filePath)
	{	
		if (!TextUtils.isEmpty(filePath))
		{
			// Every record read is merged into this cache, so one file yields one combined JSON
			// result.
			EventStateCache stateCache = new EventStateCache();
			FileInputStream fis = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			try
			{
				fis = new FileInputStream(filePath);
				isr = new InputStreamReader(fis, "UTF-8");
				br = new BufferedReader(isr);

				long sn = 0;
				// The buffer size doubles as the parser state: size 1 means the next read is a
				// length character, any other size means it receives a record's content.
				char[] buffer = new char[1];
				// 每条记录由一个长度字符和相应长度的内容组成
				while (-1 != br.read(buffer))
				{
					if (buffer.length == 1)
					{
						// A length of 0 leaves the buffer at one character, so the next character
						// is again read as a length.
						sn = buffer[0];
						if (sn > 0)
						{
							buffer = new char[(int) sn];
						}
					}
					else
					{
						String fileBuffer = new String(buffer);		
						if (!TextUtils.isEmpty(fileBuffer))
						{
							// Records that decode to an empty string are skipped rather than
							// merged.
							String decodingStr = StringCodec.decode(fileBuffer);
							if (!TextUtils.isEmpty(decodingStr))
							{
								// Each record becomes a one-entry cache keyed by stateType,
								// holding one StateEventRecord whose key combines network type,
								// message id, host and bind type, with a count of 1 under the
								// action type; combining entries is left to EventStateCache.merge.
								StateReportData stateStorageData = new StateReportData();
								stateStorageData.parse(decodingStr);
								EventStateCache tmpCache = new EventStateCache();
								tmpCache.timestamp = stateStorageData.timestamp;
								StateEventRecord eventStateRecord = new StateEventRecord();
								eventStateRecord.type = stateStorageData.networkType;
								eventStateRecord.label = stateStorageData.hostName;
								eventStateRecord.version = stateStorageData.sdkVersion;
								eventStateRecord.name = stateStorageData.packageName;
								Map<String,Integer> retryMap = new HashMap<String,Integer>();
								retryMap.put(String.valueOf(stateStorageData.retryCount), 1);
								eventStateRecord.counts = retryMap;
								StateEventKey stateKey = new StateEventKey(eventStateRecord.type, eventStateRecord.name, eventStateRecord.label, eventStateRecord.version);
								Map<StateEventKey, StateEventRecord> recordMap = new HashMap<StateEventKey, StateEventRecord>();
								recordMap.put(stateKey, eventStateRecord);
								tmpCache.events = new HashMap<String, Map<StateEventKey, StateEventRecord>>();
								tmpCache.events.put(String.valueOf(stateStorageData.stateType), recordMap);
								stateCache.merge(tmpCache);
							}
						}
						// Going back to a one-character buffer makes the next read a length again.
						buffer = new char[1];
					}
				}
				br.close();
				isr.close();
				fis.close();
			}
			catch (IOException e)
			{
				// An IOException stops reading but keeps the records merged so far, which are
				// still returned below.
				e.printStackTrace();
			}
			finally
			{
				if (br != null)
				{
					try
					{
						br.close();
					}
					catch (IOException e)
					{
					}
				}
				if (isr != null)
				{
					try
					{
						isr.close();
					}
					catch (IOException e)
					{
					}
				}
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
					}
				}
			}
			// 文件内有内容，则返回
			if (!stateCache.isEmpty())
			{
				// A file with no usable record yields null, which sendFileState treats as a file
				// to delete.
				return stateCache.toJsonString();
			}
		}
		return null;
	}

	/**
	 * 创建一个临时文件用来保存appease_state的信息
	 * 
	 * @param context,context上下文
	 * @param fileName,生成文件的名字
	 * @return 文件的绝对路径,失败则返回null.
	 */
	private static String getStateDataFilePath(Context context, String fileName)
	{
		File file = null;
		try
		{
			File dir = context.getFilesDir();
			// The files directory is created when missing; if that fails, no path is returned.
			if (!dir.exists() && !dir.mkdirs())
			{
				SdkUtil.logDebug("AppeaseState", "create file :" + fileName + " failed!");
				SdkUtil.logError("AppEaseState, create file :" + dir.getName()
								+ " failed!");
				return null;
			}
			// An existing file is returned as it is, so records for the same window pile up in it;
			// otherwise a new empty file is created, and a failed creation returns null.
			file = new File(context.getFilesDir(), fileName);
			// 文件存在直接返回
			if (file.exists())
			{
				return file.getAbsolutePath();
			}
			else
			{
				// 尝试创建
				if (file.createNewFile())
				{
					return file.getAbsolutePath();
				}
			}
			return null;
		}
		catch (Exception e)
		{
			SdkUtil.logError("AppeaseState, getStateDataFilePath UncaughtException, fileName is:"
							+ fileName);
			SdkUtil.logException(e);
		}
		return null;
	}

	/**
	 * 计算时间戳,即保存文件需要生成的文件名字
	 * 
	 * @param time,状态数据的日志时间
	 * @return 对应的时间戳,单位秒.
	 */
	private static long getTimeStamp(long time)
	{
		long timeStamp = 0;
		try
		{
			BigDecimal bd1 = new BigDecimal(time);
			BigDecimal bd2 = new BigDecimal(intervalMillis);
			BigDecimal bd3 = new BigDecimal(stampUnit);
			// Divides the time in milliseconds by five minutes, drops the fraction and multiplies
			// by 300, giving the window start in seconds: 1,000,000 ms holds 3 whole windows, so
			// 900. An exception leaves the result at 0.
			timeStamp = bd1.divideToIntegralValue(bd2).multiply(bd3).longValue();
		}
		catch (Exception e)
		{
			SdkUtil.logError("AppeaseState, getTimeStamp UncaughtException, time is:"
							+ time);
			SdkUtil.logException(e);
		}
		return timeStamp;
	}

	/**
	 * 
	 * 客户端发送缓存的状态日志数据到服务器
	 * 
	 * @param requestHandler,网络请求执行的通用处理对象
	 * @return true,发送状态日志成功或文件数超过上限.否则为false.
	 */
	public static boolean sendStateDataToServer(StateRequestHandler requestHandler)
	{
		boolean bRet = false;
		SdkUtil.logDebug("AppeaseState", "sendStateDataToServer is start ");
		try
		{
			// Without a handler nothing is scanned and false is returned.
			if(requestHandler == null)
			{
				SdkUtil.logDebug("AppeaseState", "requestHandler is null ");
				bRet = false;
				return bRet;
			}
			// The current window's stamp is computed once, so every file is compared against the
			// same boundary.
			File[] files = PushManager.getContext().getFilesDir().listFiles();
			long timeStamp = getTimeStamp(DeviceInfo.getCurrentTime(PushManager.getContext()));
			SdkUtil.logDebug("AppeaseState", "timeStamp is ： " + timeStamp);
			// 存储文件的目录为空，则直接返回失败
			if (files == null || files.length == 0)
			{
				// An empty directory, or a null listing, returns false.
				bRet = false;
				return bRet;
			}
			int fileNum = 0;
			for (int i = 0; i < files.length; i++)
			{
				File tempFile = null;
				try
				{
					SdkUtil.logDebug("AppeaseState", "files.length is ： " + files.length);
					tempFile = files[i];
					if (tempFile != null && tempFile.exists())
					{
						// Subdirectories are skipped and not counted.
						if (tempFile.isDirectory())
						{
							continue;
						}
						String fileName = tempFile.getName();
						if (!TextUtils.isEmpty(fileName) && fileName.startsWith(""))
						{
							fileNum++;
							// The pass stops at the 61st counted file and returns true without
							// handling it or any later file.
							if (exceedsFileLimit(fileNum))
							{
								return true;
							}
							// The characters after the sixth are parsed as the file's window
							// stamp; a remainder that is not a number goes to the
							// NumberFormatException handler.
							String tempName = fileName.substring(6, fileName
											.length());
							Long fileStamp = Long.valueOf(tempName);
							// 将预备文件由已完成变为准备就绪，并发送信息到服务器，成功了则删除该文件，失败则仍然保持原样
							if (fileStamp < timeStamp)
							{
								// Only windows strictly earlier than the current one are sent,
								// because the current window's file can still receive appends from
								// serializeStateData.
								SdkUtil.logDebug("AppeaseState", "fileStamp is ok ");
								String readyName = "" + tempName;
								File newFile = new File(tempFile.getParent(), readyName);
								// If the rename fails, the file is left untouched and bRet keeps
								// its earlier value.
								if (tempFile.renameTo(newFile))
								{
									SdkUtil.logDebug("AppeaseState", "FILE_PREFIX_READY is ok ");
									// bRet becomes true once a file is handed to sendFileState,
									// whether or not queuing then succeeds.
									sendFileState((StateQueue) requestHandler, newFile, tempName);
									bRet = true;
								}
							}
						}
						else if (!TextUtils.isEmpty(fileName) && fileName.startsWith(""))
						{
							fileNum++;
							if (exceedsFileLimit(fileNum))
							{
								return true;
							}
							// 已经准备就绪的文件，则将其状态发送到服务器，如果失败则继续处理下一个，成功了则删除该文件
							SdkUtil.logDebug("AppeaseState", "file name is FILE_PREFIX_READY ");
							String tempName = fileName.substring(6, fileName.length());
							sendFileState((StateQueue) requestHandler, tempFile, tempName);
							bRet = true;
						}
						else if (!TextUtils.isEmpty(fileName) && fileName.startsWith(""))
						{
							// 将预备文件删除
							tempFile.delete();
							continue;
						}
					}
				}
				catch (NumberFormatException e)
				{
					// A file whose name does not parse as a stamp is deleted, so it is not tried
					// again on later passes.
					if (tempFile != null && tempFile.exists() && !tempFile.isDirectory())
					{
						tempFile.delete();
					}
					SdkUtil.logException(e);
				}
				catch (Exception e)
				{
					// Any other failure for a file, including a handler that is not a StateQueue,
					// logs the file name and deletes it, and the loop goes on to the next file.
					tempFile = files[i];
					if (tempFile != null && tempFile.exists() && !tempFile.isDirectory())
					{
						SdkUtil.logError("AppeaseState, sendStateDataToServer, Inner loop, file name is :" + tempFile.getName());
						SdkUtil.logException(e);
						// 将预备文件删除
						tempFile.delete();
					}
				}
			}
		}
		catch (Exception e)
		{
			SdkUtil.logError("AppeaseState, sendStateDataToServer, Out loop");
			SdkUtil.logException(e);
		}
		// True when at least one file was handed on; false otherwise.
		return bRet;
	}

	/**
	 * True from the 61st counted file on: a count of 60 returns false, 61 returns true.
	 */
	private static boolean exceedsFileLimit(int fileNum)
	{
		if (fileNum > 60)
		{
			return true;
		}
		return false;
	}

	/**
	 * 将存储状态数据的文件内容加入发送队列
	 * 
	 * @param stateQueue,状态队列
	 * @param file,存储状态数据的文件.
	 * @param fileName,文件的名字.
	 */
	private static void sendFileState(StateQueue stateQueue, File file, String fileName)
	{
		SdkUtil.logDebug("AppeaseState", "file path  is :" + file.getAbsolutePath());
		// The whole file is read and merged into one JSON string before any rename.
		String fileText = readStateFile(file.getAbsolutePath());
		SdkUtil.logDebug("AppeaseState", "fileText is :" + fileText);
		if (!TextUtils.isEmpty(fileText))
		{
			SdkUtil.logDebug("AppeaseState", "FILE_PREFIX_READY , fileText is : " + fileText);
			String tempName = "" + fileName;
			// If this rename fails, nothing is queued and the file stays in place.
			File newFile = new File(file.getParent(), tempName);
			// 目前任当文件重命名失败，则不发送信息
			if (file.renameTo(newFile))
			{
				SdkUtil.logDebug("AppeaseState", "sendStateDataToServer， fileText = " + fileText);
				// The queue id comes from UpdateManager.parseId applied to the file name, so every
				// record from one window goes out under one id.
				boolean bRet = stateQueue.addState(UpdateManager.parseId(fileName), fileText);
				SdkUtil.logDebug("AppeaseState", "addEventStateState， id = " + UpdateManager.parseId(fileName) + ", state = " + fileText + "写入队列成功");
				// Once the queue accepts the text the file is deleted; a failed delete is only
				// logged and leaves the file in place.
				if (bRet)
				{
					// 成功则删除该文件
					if (newFile.delete())
					{
						SdkUtil.logDebug("AppeaseState", "delete file " + file.getName() + "  success ");
					}
					else
					{
						SdkUtil.logDebug("AppeaseState", "delete file " + file.getName() + "  failed ");
					}
				}
				else
				{
					// 加入队列失败，则将文件重命名为原来的名字
					File restoredFile = new File(file.getParent(), "" + fileName);
					// When queuing fails, the file is renamed back so a later pass can try it
					// again; if that rename also fails, only an error is logged.
					if (newFile.renameTo(restoredFile))
					{
						return;
					}
					SdkUtil.logError("AppeaseState, addEventStatData file :" + file.getName() + "add failed, rename failed.");
					return;
				}
			}
		}
		else
		{
			// A file with no readable records is deleted instead of queued.
			if (file.delete())
			{
				SdkUtil.logDebug("AppeaseState", "getFileText is null, delete file " + file.getName() + "  success ");
			}
			else
			{
				SdkUtil.logDebug("AppeaseState", "getFileText is null, delete file " + file.getName() + "  failed ");
			}
		}
	}

	/**
	 * 结果上报接口.
	 * 
	 * @param context 应用程序context
	 * @param returnCode 事件代码
	 * @param eventName 事件名称（一级事件）
	 * @param strExt 扩展参数（二级事件）
	 */
	public static void reportAppeaseResult(Context context, int returnCode, String eventName, String strExt)
	{
		// Calls without an event name or a context are dropped silently.
		if(TextUtils.isEmpty(eventName) || context == null)
		{
			return;
		}

		// Every result goes out under the fixed category easeaction_state_result, with the
		// caller's code, event name and extra value.
		ActionResultEvent object = new ActionResultEvent();
		object.resultCode = returnCode;
		object.extra = strExt;
		object.category = "easeaction_state_result";
		object.eventName = eventName;
		SdkUtil.reportResult(context, object);
	}
	
	/**
	 * 
	 * 异常上报
	 * 
	 * @param e,异常信息
	 * @param returnCode,返回码
	 * @param strExt,扩展参数（二级事件）
	 * @return 始终返回false.
	 */
	public static boolean reportError(Throwable e,  int returnCode, String strExt)
	{
		SdkUtil.reportError(e, returnCode, strExt);
		return false;
	}
}
