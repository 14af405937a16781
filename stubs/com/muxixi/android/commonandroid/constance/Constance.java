// Stands in for the muxixi common library's Constance: the preference file and key names.
package com.muxixi.android.commonandroid.constance;

public class Constance {
	public static final String SHARED_PRENFERENCE_LOCAL_ADDRESS = "local_settings";
	public static final String LAST_RECOMMAND_LIST_GETTIME = "last_recommand_list_gettime";
	public static final String APP_IS_FIRST_START = "app_is_first_start";
	public static final String APP_STARIT_TIMES = "app_start_times";
	public static final String APP_EDIT_TIMES = "app_edit_times";
	public static final String LOCAL_AD_INFO_KEY = "local_ad_info";
	public static final String RECOMMAND_APP_INFO_KEY = "recommand_app_info";
}
