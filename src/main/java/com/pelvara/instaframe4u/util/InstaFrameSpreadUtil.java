/*
 * Static helpers that keep flags and counters in one private SharedPreferences file, read device
 * and app identifiers, and store two lists of data objects as JSON strings in that same file. Both
 * lists are written as {"array":[...]} with one object of string fields per item, and read back
 * field by field; a parse error yields null rather than an empty list. The launch counter links
 * the pieces: saveDisplayInfoWithAppIDAndAlertType loads the stored display list, raises the show
 * count of entries tagged with the current launch count, app id and type, or appends a new entry,
 * and writes the whole list back. Every write uses commit, which returns after the file is
 * written.
 */
package com.pelvara.instaframe4u.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.muxixi.android.commonandroid.constance.Constance;
import com.muxixi.android.commonandroid.data.LocalDisplayAppDO;
import com.muxixi.android.commonandroid.data.NormalAlertDO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstaFrameSpreadUtil {
	
	/**
	 * Stored under the literal key "DRAG_SHOW", which isDragerShowed reads back.
	 */
	public static void setDrawerShow(boolean show, Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("DRAG_SHOW", show);
		editor.commit();
	}
	
	public static boolean isDragerShowed(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		// Gives false until setDrawerShow(true) has been committed.
		return sp.getBoolean("DRAG_SHOW", false);
	}
	
	public static long getLastUpdateTime(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		// Gives 0 when nothing was stored; the value is whatever the caller passed to
		// setLastUpdateTime, and no unit is imposed here.
		return sp.getLong(Constance.LAST_RECOMMAND_LIST_GETTIME, 0);
	}
	
	public static void setLastUpdateTime(long lastUpdateTime,Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(Constance.LAST_RECOMMAND_LIST_GETTIME, lastUpdateTime);
		editor.commit();
	}
	
	public static void setIsAppFirstStart(boolean isFirstStart,Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(Constance.APP_IS_FIRST_START, isFirstStart);
		editor.commit();	
	}
	
	public static boolean isAppFirstStarted(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		// A fresh install reads false until setIsAppFirstStart has stored a value.
		return sp.getBoolean(Constance.APP_IS_FIRST_START, false);
	}
	
	public static String getAppID(Context ctx){
		return ctx.getPackageName();
	}
	
	/**
	 * Uses the package manager's versionName for this app; "1.0.0" is returned only when the
	 * lookup of its own package fails.
	 */
	public static String getAppVersion(Context ctx){
		PackageManager mngr = ctx.getPackageManager();
		PackageInfo pInfo;
		String version = "1.0.0";
		try {
			pInfo = mngr.getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "1.0.0";
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Returned as a decimal string, "0" when never counted; saveDisplayInfoWithAppIDAndAlertType
	 * compares entries against this string.
	 */
	public static String getStartTimes(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		int startTimes = sp.getInt(Constance.APP_STARIT_TIMES, 0);
		return String.valueOf(startTimes);
	}
	
	/**
	 * Same form as getStartTimes, read from the edit counter key.
	 */
	public static String getEditTimes(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		int editTimes = sp.getInt(Constance.APP_EDIT_TIMES, 0);
		return String.valueOf(editTimes);
	}
	
	public static String getWifiMac(Context ctx){
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// The address string comes from the current Wi-Fi connection info as the platform reports
		// it.
		return info.getMacAddress();
	}
	
	public static String getDeviceID(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = tm.getDeviceId();
		// A null id from the telephony service becomes "", so callers get a string in that case.
		if (deviceID == null) {
			deviceID = "";
		}
		return deviceID;
	}
	
	public static String getDeviceType(){
		// The same constant code on every call.
		return "2";
	}
	
	public static String getSystemLanguage(){
		// Default locale language code, e.g. "en"; getSystemCountry gives the matching country
		// code, which may be empty.
		return Locale.getDefault().getLanguage();
	}
	
	public static String getSystemCountry(){
		return Locale.getDefault().getCountry();
	}
	
	/**
	 * Read, add one, write back: a stored 4 becomes 5, and a missing key counts as 0 and becomes
	 * 1.
	 */
	public static void countAndSaveStartTimes(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		int startTimes = sp.getInt(Constance.APP_STARIT_TIMES, 0);
		startTimes += 1;
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(Constance.APP_STARIT_TIMES, startTimes);
		editor.commit();
	}
	public static void countAndSaveEditTimes(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		int editTimes = sp.getInt(Constance.APP_EDIT_TIMES, 0);
		editTimes += 1;
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(Constance.APP_EDIT_TIMES, editTimes);
		editor.commit();
	}
	
	/**
	 * Stores 0 instead of removing the key, so getStartTimes returns "0" either way.
	 */
	public static void clearStartTimes(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(Constance.APP_STARIT_TIMES, 0);
		editor.commit();
	}
	
	public static void clearEditTimes(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(Constance.APP_EDIT_TIMES, 0);
		editor.commit();
	}
	
	/**
	 * An empty stored string gives an empty list. Malformed JSON or a missing field gives null, so
	 * callers must handle both cases.
	 */
	public static ArrayList<LocalDisplayAppDO> getLocalAppInfoList(Context ctx){
		ArrayList<LocalDisplayAppDO> resultList = new ArrayList<LocalDisplayAppDO>();
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
        String jsonString = sp.getString(Constance.LOCAL_AD_INFO_KEY, "");
        if(jsonString.length() > 0){
        	try {
				JSONObject showObj =  new JSONObject(jsonString);
				JSONArray jsonList = showObj.getJSONArray("array");
				for (int i = 0; i < jsonList.length(); i++) {
					// Each element must be a JSON object; the cast throws ClassCastException
					// otherwise, which is not a JSONException and is not caught here.
					JSONObject jsonDO = (JSONObject) jsonList.get(i);
					LocalDisplayAppDO appDO = new LocalDisplayAppDO();
					appDO.setAppID(jsonDO.getString("appID"));
					appDO.setAppStartTimes(jsonDO.getString("startTimes"));
					appDO.setBeginTime(jsonDO.getString("beginTime"));
					appDO.setShowTimes(jsonDO.getString("showTimes"));
					appDO.setShowType(jsonDO.getString("showType"));
					resultList.add(appDO);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				resultList = null;
			}
        }
		return resultList;
	}
	
	/**
	 * Rewrites the whole stored list on each call, in the same {"array":[...]} shape and with the
	 * same five keys that getLocalAppInfoList reads.
	 */
	public static void saveLocalAppInfoList(List<LocalDisplayAppDO> list, Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		JSONArray jsArray = new JSONArray();
		try {
			for (LocalDisplayAppDO appDO : list) {
				JSONObject jsObject = new JSONObject();
				jsObject.put("appID", appDO.getAppID());
				jsObject.put("startTimes", appDO.getAppStartTimes());
				jsObject.put("beginTime", appDO.getBeginTime());
				jsObject.put("showTimes", appDO.getShowTimes());
				jsObject.put("showType", appDO.getShowType());
				jsArray.put(jsObject);
			}
			JSONObject resultObj = new JSONObject();
			resultObj.put("array", jsArray);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(Constance.LOCAL_AD_INFO_KEY, resultObj.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same storage scheme as saveLocalAppInfoList, with four keys under its own preference key;
	 * getRecommandAppInfoList reads it back.
	 */
	public static void saveRecommandAppInfoList(List<NormalAlertDO> list, Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
		JSONArray jsArray = new JSONArray();
		try {
			for (NormalAlertDO appDO : list) {
				JSONObject jsObject = new JSONObject();
				jsObject.put("appName", appDO.getAppName());
				jsObject.put("appDesc", appDO.getAppDesc());
				jsObject.put("appLocalUrl", appDO.getAppLocalUrl());
				jsObject.put("appPackageName", appDO.getAppPackageName());
				jsArray.put(jsObject);
			}
			JSONObject resultObj = new JSONObject();
			resultObj.put("array", jsArray);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(Constance.RECOMMAND_APP_INFO_KEY, resultObj.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same rules as getLocalAppInfoList: an empty string gives an empty list, and a parse error or
	 * missing field gives null.
	 */
	public static ArrayList<NormalAlertDO> getRecommandAppInfoList(Context ctx){
		ArrayList<NormalAlertDO> resultList = new ArrayList<NormalAlertDO>();
		SharedPreferences sp = ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, Context.MODE_PRIVATE);
        String jsonString = sp.getString(Constance.RECOMMAND_APP_INFO_KEY, "");
        if(jsonString.length() > 0){
        	try {
				JSONObject showObj =  new JSONObject(jsonString);
				JSONArray jsonList = showObj.getJSONArray("array");
				for (int i = 0; i < jsonList.length(); i++) {
					JSONObject jsonDO = (JSONObject) jsonList.get(i);
					NormalAlertDO appDO = new NormalAlertDO();
					appDO.setAppName(jsonDO.getString("appName"));
					appDO.setAppDesc(jsonDO.getString("appDesc"));
					appDO.setAppLocalUrl(jsonDO.getString("appLocalUrl"));
					appDO.setAppPackageName(jsonDO.getString("appPackageName"));
					resultList.add(appDO);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				resultList = null;
			}
        }
		return resultList;
		
	}
	
	public static String getTextFromDateAndFormate(Date date, String formateString){
		// Formats with Android DateFormat pattern letters.
		return DateFormat.format(formateString, date).toString();
	}
	
	public static Date getDateFromTextAndFormate(String text, String formateString) throws ParseException {
		// A new SimpleDateFormat in the default locale is built on each call; ParseException
		// propagates when the text does not match the pattern from its start.
		SimpleDateFormat dateFormate = new SimpleDateFormat(formateString);
		Date resultDate = dateFormate.parse(text);
		return resultDate;
	}
	
	public static boolean checkApkExist(Context context, String packageName) {
        // A null or empty name returns false without asking the package manager.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, which
            // therefore count as existing.
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
		
    }

    /**
     * Does nothing when the package is absent or has no launcher activity.
     */
    public static void openApp(String packageName, Context ctx) {
        if (checkApkExist(ctx, packageName)) {
            PackageInfo pi = null;
			try {
				pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return;
			}
            // Look up the launcher activity of the package and start it
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pi.packageName);
            PackageManager pm = ctx.getPackageManager();
            List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
            // When several launcher activities match, the first one returned is started.
            ResolveInfo ri = apps.isEmpty() ? null : apps.get(0);
            if (ri != null) {
                String pkgName = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName(pkgName, className);
                launchIntent.setComponent(cn);
                // The intent carries no FLAG_ACTIVITY_NEW_TASK, so ctx must be an Activity context
                // for the platform to accept this start.
                ctx.startActivity(launchIntent);
            }
        }
    }
    
    public static void saveDisplayInfoWithAppIDAndAlertType(String appID, String alertType, Context ctx){
    	List<LocalDisplayAppDO> infoList = getLocalAppInfoList(ctx);
    	// A null from a parse failure is replaced by an empty list, so the save below overwrites
    	// the unreadable stored string.
    	if(infoList == null){
    		infoList = new ArrayList<LocalDisplayAppDO>();
    	}
    	boolean containsApp = false;
    	for (LocalDisplayAppDO infoDO : infoList) {
    		// All three must match: the stored launch count equals the current one, along with the
    		// app id and the type. Every matching entry is raised, not just the first, and entries
    		// from earlier launches are kept untouched. For example, with launch count "3", an
    		// entry {"3", id, type, showTimes "2"} becomes showTimes "3".
    		if(infoDO.getAppStartTimes().equals(getStartTimes(ctx)) && infoDO.getAppID().equals(appID) && infoDO.getShowType().equals(alertType)){
    			// Integer.parseInt throws NumberFormatException if the stored showTimes is not a
    			// decimal number.
    			infoDO.setShowTimes(String.valueOf(Integer.parseInt(infoDO.getShowTimes()) + 1));
    			containsApp = true;
    		}
		}
		
		if(!containsApp){
			LocalDisplayAppDO infoDO = new LocalDisplayAppDO();
			infoDO.setAppID(appID);
			infoDO.setAppStartTimes(getStartTimes(ctx));
			// A new entry starts at "1" and is tagged with the current launch count.
			infoDO.setShowTimes("1");
			infoDO.setShowType(alertType);
			infoList.add(infoDO);
		}
		saveLocalAppInfoList(infoList, ctx);
    }

	
}
