// Stands in for the muxixi common library's LocalDisplayAppDO: one app's display record.
package com.muxixi.android.commonandroid.data;

/**
 * Holds five strings, each starting empty rather than null, behind plain getters and setters.
 */
public class LocalDisplayAppDO {
	private String appID = "";
	private String appStartTimes = "";
	private String beginTime = "";
	private String showTimes = "";
	private String showType = "";

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAppStartTimes() {
		return appStartTimes;
	}

	public void setAppStartTimes(String appStartTimes) {
		this.appStartTimes = appStartTimes;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getShowTimes() {
		return showTimes;
	}

	public void setShowTimes(String showTimes) {
		this.showTimes = showTimes;
	}

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}
}
