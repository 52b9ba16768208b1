/*
 * Checks SettingsActivity under Robolectric. A chosen theme colour survives a fresh
 * Application.onCreate, and the brightness slider sets both the window value and the stored value.
 * Clearing the cache empties the image and download folders and the user's site tables, and the
 * size label goes from (150B) to (0B). The feedback entry needs a login before it opens the
 * feedback screen.
 */
package com.gartetor.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.core.util.AppGlobalConfig;
import com.elnoren.other.util.ConstantModule;
import com.gartetor.AppTest;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.document.MyStyle;
import com.gartetor.document.RssSiteInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.widget.SettingsItemView;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class SettingsActivityTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Robolectric hands a bound service's binder to bindService only when one is registered for
	 * its ComponentName, so a created ClearCacheService is registered before the activity starts.
	 */
	private SettingsActivity open() {
		ClearCacheService service = Robolectric.buildService(ClearCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClearCacheService.class), service.onBind(null));
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		waitFor(() -> true);
		return activity;
	}

	/**
	 * Rows reuse ids such as settingsItem2 in different groups, so the search starts from the
	 * group view.
	 */
	private static SettingsItemView item(SettingsActivity activity, int group, int id) {
		return (SettingsItemView) activity.findViewById(group).findViewById(id);
	}

	/**
	 * Writes size zero bytes, so the file length is exactly size and the cache total can be
	 * predicted.
	 */
	private static File file(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	@Test
	public void themeColourComesBackAtTheNextStartAndBrightnessIsSaved() {
		SettingsActivity activity = open();
		activity.findViewById(R.id.btnPurpleStyle).performClick();
		SeekBar bar = activity.findViewById(R.id.sbScreenBrightness);
		activity.onStartTrackingTouch(bar);
		// Progress 30 ends as brightness 0.3 on the window and in AppGlobalConfig, both read after
		// the touch-stop callback.
		bar.setProgress(30);
		activity.onStopTrackingTouch(bar);
		assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(0.3f, AppGlobalConfig.getScreenBrightness(app), 0.001f);
		activity.findViewById(R.id.btnDone).performClick();
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isUpdate", false));

		// The static style is reset first, so the purple colour can only come back from what was
		// saved when onCreate runs again.
		MyStyle.MY_STYLE = MyStyle.DEFAULT_STYLE;
		app.onCreate();
		assertEquals(R.color.purple_style, MyStyle.getColorResId());
	}

	@Test
	public void clearCacheMeasuresAndEmptiesTheFoldersAndTheUsersSiteTables() throws Exception {
		SaveLoginInfo.saveUserInfo(app, "20130001", "123456", 200, 963);
		// The site table of s1 gets a row so that clearing can be seen to empty it.
		subscribe("s1", null, 0, "20130001");
		RssSiteInfo site = new RssSiteInfo();
		site.setId("i1");
		SqliteSiteDao.getInstance(app, "s1").insert(site);
		// the folders are the app's, kept from test to test
		for (File folder : new File[] { new File(PathUtil.getImgFolderPath()), new File(ConstantModule.homeFolder, "download") }) {
			try (Stream<Path> files = Files.walk(folder.toPath())) {
				// Reverse path order deletes files before the folders that hold them; a folder
				// that does not exist yet is skipped.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (NoSuchFileException e) {
			}
		}
		File image = file(new File(PathUtil.getImgFolderPath(), "a.png"), 100);
		// 100 + 50 bytes is what the size label must show as (150B).
		File download = file(new File(ConstantModule.homeFolder, "download/b.pdf"), 50);

		SettingsActivity activity = open();
		SettingsItemView clear = item(activity, R.id.offlineDownloadSetting, R.id.settingsItem2);
		TextView size = clear.findViewById(R.id.tvRightDescription);
		waitFor(() -> "(150B)".equals(size.getText().toString()));
		clear.performClick();
		// The service's progress clock sleeps on SystemClock, which the host does not wait out, so
		// the main looper only runs once the clearing thread is done.
		for (int i = 0; i < 500 && download.exists(); i++) {
			// Polls at most 500 times 10 ms, about five seconds, for the download file to
			// disappear.
			Thread.sleep(10);
		}
		// The poll stops once the download file is gone, which may be before the rest of the
		// clearing is done; this pause leaves time for it.
		Thread.sleep(200);
		waitFor(() -> "(0B)".equals(size.getText().toString()));
		assertFalse(image.exists());
		assertFalse(download.exists());
		assertEquals(0, SqliteSiteDao.getInstance(app, "s1").getCount());
	}

	@Test
	public void feedbackAsksForALoginThenReachesTheServer() {
		SaveLoginInfo.saveMode(app, SaveLoginInfo.UNLOGIN);
		SettingsActivity activity = open();
		SettingsItemView suggestion = item(activity, R.id.suggestions, R.id.settingsItem1);
		suggestion.performClick();
		// In the logged-out mode a dialog opens and no screen starts.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		SaveLoginInfo.saveMode(app, SaveLoginInfo.LOGIN_ONLINE);
		suggestion.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The feedback screen is built from the intent the settings screen started.
		SuggestionActivity feedback = Robolectric.buildActivity(SuggestionActivity.class, intent).setup().get();
		((EditText) feedback.findViewById(R.id.etContent)).setText("希望增加续借功能");
		feedback.findViewById(R.id.btnSend).performClick();
		waitFor(feedback::isFinishing);
		assertEquals("提交成功，谢谢您的反馈", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

		item(activity, R.id.suggestions, R.id.settingsItem2).performClick();
		assertEquals(AboutSuperlibActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
