/*
 * Starts three module-1 video downloads through FileDownloadService's binder, the first pointed at
 * a URL the server refuses. It checks the status each bean holds before and after that failure.
 */
package com.elnoren.video.download;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.elnoren.video.database.SSVideoLocalVideoBean;
import com.elnoren.video.database.SqliteLocalVideoDao;
import com.gartetor.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class FileDownloadServiceTest extends AppTest {

	/** A download the server refuses ends paused and hands its slot to the waiting one. */
	@Test
	public void failedDownloadIsPausedAndFreesItsSlot() {
		Application app = RuntimeEnvironment.getApplication();
		FileDownloadService.FileDownloadBinder binder = (FileDownloadService.FileDownloadBinder) Robolectric
				.buildService(FileDownloadService.class).create().get().onBind(null);
		SqliteLocalVideoDao dao = SqliteLocalVideoDao.getInstance(app);
		String[] urls = { "http://media.video.example/gone/oc1_1.mp4", "http://media.video.example/media/oc1_2.mp4",
				"http://media.video.example/media/oc1_3.mp4" };
		for (int i = 0; i < urls.length; i++) {
			SSVideoLocalVideoBean bean = new SSVideoLocalVideoBean();
			bean.setSeriesId("oc1");
			bean.setVideoId("v" + i);
			bean.setRemoteUrl(urls[i]);
			bean.setLocalPath(new File(app.getFilesDir(), "v" + i).getPath());
			bean.setModule(1);
			dao.insert(bean);
			binder.start(bean, null);
		}
		// Right after the three starts, the third bean already reads status 3 while it waits.
		assertEquals(3, dao.get("v2").getDownloadStatus());
		waitFor(() -> dao.getDownloading(1).size() == 1);
		// The wait ends once one module-1 bean counts as downloading. Only then are the statuses
		// of the failed v0 and the waiting v2 compared.
		assertEquals(2, dao.get("v0").getDownloadStatus());
		assertEquals(0, dao.get("v2").getDownloadStatus());
	}
}
