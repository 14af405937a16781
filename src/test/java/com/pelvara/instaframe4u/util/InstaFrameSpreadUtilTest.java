/*
 * Exercises InstaFrameSpreadUtil's static helpers against the Robolectric application context.
 * They cover the start and edit counters and the first-start flag kept in shared preferences, JSON
 * storage of the local display list and the recommended-app list, show counting per start, the app
 * version, launching another installed app, and date text conversion. Each test expects empty
 * preferences at the start, which it gets because Robolectric supplies a fresh application per
 * test.
 */
package com.pelvara.instaframe4u.util;

import static org.junit.Assert.*;
import static com.pelvara.instaframe4u.util.InstaFrameSpreadUtil.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.muxixi.android.commonandroid.constance.Constance;
import com.muxixi.android.commonandroid.data.LocalDisplayAppDO;
import com.muxixi.android.commonandroid.data.NormalAlertDO;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class InstaFrameSpreadUtilTest {

	private final Application ctx = RuntimeEnvironment.getApplication();

	@Test
	public void countersAndFlagsAreKeptInPreferences() {
		countAndSaveStartTimes(ctx);
		countAndSaveStartTimes(ctx);
		countAndSaveEditTimes(ctx);
		// Counters are stored and returned as decimal strings, not numbers.
		assertEquals("2", getStartTimes(ctx));
		assertEquals("1", getEditTimes(ctx));
		clearStartTimes(ctx);
		// Clearing the start counter sets it back to "0" and leaves the edit counter at "1", so
		// the two concatenated read "01".
		assertEquals("01", getStartTimes(ctx) + getEditTimes(ctx));
		clearEditTimes(ctx);
		assertEquals("0", getEditTimes(ctx));
		setIsAppFirstStart(true, ctx);
		assertTrue(isAppFirstStarted(ctx));
	}

	@Test
	public void listsRoundTripAsJsonAndBadTextGivesNull() {
		// With nothing stored, the local list comes back empty rather than null.
		assertTrue(getLocalAppInfoList(ctx).isEmpty());
		LocalDisplayAppDO local = new LocalDisplayAppDO();
		local.setAppID("app");
		local.setAppStartTimes("3");
		local.setBeginTime("2020-01-02");
		local.setShowTimes("4");
		local.setShowType("t");
		saveLocalAppInfoList(Arrays.asList(local), ctx);
		LocalDisplayAppDO back = getLocalAppInfoList(ctx).get(0);
		assertEquals(Arrays.asList("app", "3", "2020-01-02", "4", "t"), Arrays.asList(back.getAppID(),
				back.getAppStartTimes(), back.getBeginTime(), back.getShowTimes(), back.getShowType()));

		NormalAlertDO alert = new NormalAlertDO();
		alert.setAppName("Name");
		alert.setAppDesc("Desc");
		alert.setAppLocalUrl("url");
		alert.setAppPackageName("com.x");
		saveRecommandAppInfoList(Arrays.asList(alert), ctx);
		NormalAlertDO got = getRecommandAppInfoList(ctx).get(0);
		assertEquals(Arrays.asList("Name", "Desc", "url", "com.x"), Arrays.asList(got.getAppName(),
				got.getAppDesc(), got.getAppLocalUrl(), got.getAppPackageName()));
		// Each list keeps its own key.
		assertEquals("app", getLocalAppInfoList(ctx).get(0).getAppID());
		// Writing "{}", a JSON object where a list is expected, under the local key makes the
		// getter return null instead of throwing.
		ctx.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0).edit()
				.putString(Constance.LOCAL_AD_INFO_KEY, "{}").commit();
		assertNull(getLocalAppInfoList(ctx));
		// Saving display info over the unreadable text starts a fresh one-entry list, while the
		// recommended list under its own key is untouched.
		saveDisplayInfoWithAppIDAndAlertType("a", "t", ctx);
		assertEquals("a", getLocalAppInfoList(ctx).get(0).getAppID());
		assertEquals("Name", getRecommandAppInfoList(ctx).get(0).getAppName());
	}

	@Test
	public void appVersionIsTheManifests() {
		assertEquals("1.0", getAppVersion(ctx));
	}

	@Test
	public void showCountsArePerStartAppAndType() {
		countAndSaveStartTimes(ctx);
		saveDisplayInfoWithAppIDAndAlertType("a", "t", ctx);
		saveDisplayInfoWithAppIDAndAlertType("a", "t", ctx);
		saveDisplayInfoWithAppIDAndAlertType("a", "u", ctx);
		countAndSaveStartTimes(ctx);
		saveDisplayInfoWithAppIDAndAlertType("a", "t", ctx);
		List<String> rows = new ArrayList<String>();
		for (LocalDisplayAppDO d : getLocalAppInfoList(ctx)) {
			rows.add(d.getAppStartTimes() + d.getAppID() + d.getShowType() + d.getShowTimes());
		}
		// Trace: at start 1, "a"/"t" is shown twice (1at2) and "a"/"u" once (1au1); after the
		// second start, "a"/"t" gets a new row (2at1). Rows are therefore keyed by start count,
		// app id and type, and a repeat only raises the show count.
		assertEquals(Arrays.asList("1at2", "1au1", "2at1"), rows);
	}

	@Test
	public void openAppStartsLauncherActivityOfInstalledPackageOnly() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.other";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.other";
		ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
		// The other package is installed with a MAIN/LAUNCHER activity, so openApp has a launch
		// component to resolve.
		spm.installPackage(info);
		ComponentName main = new ComponentName("com.other", "com.other.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addActivityIfNotPresent(main);
		spm.addIntentFilterForActivity(main, filter);

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// A package that is not installed starts nothing.
		openApp("com.missing", activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
		openApp("com.other", activity);
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void dateTextRoundTripsAndMismatchThrows() throws ParseException {
		// This instant has no millisecond remainder, so formatting to whole seconds and parsing
		// back gives an equal Date; a value with milliseconds would not round trip.
		Date date = new Date(1600000000000L);
		String text = getTextFromDateAndFormate(date, "yyyy-MM-dd HH:mm:ss");
		assertEquals(date, getDateFromTextAndFormate(text, "yyyy-MM-dd HH:mm:ss"));
		// "x" does not match the "yyyy" pattern, so the parse throws ParseException rather than
		// returning null.
		assertThrows(ParseException.class, () -> getDateFromTextAndFormate("x", "yyyy"));
	}
}
