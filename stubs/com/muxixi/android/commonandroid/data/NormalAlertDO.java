// Stands in for the muxixi common library's NormalAlertDO: one recommended app.
package com.muxixi.android.commonandroid.data;

/**
 * Holds four strings that start empty, not null, behind plain getters and setters.
 */
public class NormalAlertDO {
	private String appName = "";
	private String appDesc = "";
	private String appLocalUrl = "";
	private String appPackageName = "";

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppDesc() {
		return appDesc;
	}

	public void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}

	public String getAppLocalUrl() {
		return appLocalUrl;
	}

	public void setAppLocalUrl(String appLocalUrl) {
		this.appLocalUrl = appLocalUrl;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}
}
