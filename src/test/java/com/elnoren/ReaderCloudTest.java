/*
 * Tests cloud notes in the reader, opened with a user-name extra and a cloud-server extra. It
 * checks that annotation notes are pulled from the cloud on opening and pushed back after drawing,
 * that sharers are listed and their notes fetched, that the user's own notes can be published, and
 * that notify broadcasts naming an outside file or no file add nothing to the note list. The
 * reader starts its cloud work as service intents, and runCloud drains them on the test thread.
 * The http helper talks to the same endpoint directly, to seed notes before opening and to read
 * back what was uploaded.
 */
package com.elnoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.readerex.R;
import com.elnoren.widget.ReaderEx;
import com.elnoren.widget.ReaderTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Cloud notes for a reader signed in as zhangsan: fetched on opening, uploaded on closing, shared. */
public class ReaderCloudTest extends ReaderTestBase {
	private static final String CLOUD = "http://cloud.example/cloud";

	/**
	 * The shelf's own open intent for the book, plus the user and server extras; open from the
	 * base class launches the reader with it.
	 */
	private static ActivityController<ReaderEx> openAs(Book book, String user) {
		Intent intent = UtilBookshelf.getOpenIntent(app(), book).putExtra("extra_user_name", user).putExtra("extra_cloud_svr", CLOUD);
		return open(intent);
	}

	/** Runs the cloud requests the reader has started, as the service would, and delivers their replies. */
	private static void runCloud() {
		Intent intent;
		// Each started service intent goes to a newly built CloudService and is handled
		// synchronously here; polling until null also drains any requests started while handling
		// earlier ones.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(CloudService.class, intent).create().get().onHandleIntent(intent);
		}
		// Lets the replies that the handled intents posted back reach the reader's UI before the
		// test looks at it.
		idle(200);
	}

	/**
	 * With a body, setDoOutput makes HttpURLConnection send a POST carrying that body; without one
	 * it is a GET. The reply body is returned decoded as UTF-8.
	 */
	private static String http(String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(CLOUD + path).openConnection();
		if (body != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	@Test
	public void notesComeFromTheCloudOnOpeningAndGoBackOnClosing() throws Exception {
		String cloudNote = "<notes><page num=\"1\" type=\"6\" w=\"320.0\"><line sx=\"1\" sy=\"1\" ex=\"50\" ey=\"1\" color=\"-65536\" width=\"5\"/></page></notes>";
		// Seeds the cloud with a one-line note for this user and book before opening, so the
		// reader's fetch has something to store locally.
		http("/note?user=zhangsan&ssid=1023&kind=ann", cloudNote);
		ActivityController<ReaderEx> c = openAs(shelve(1023, 3, pdg("p1023", 3)), "zhangsan");
		waitPage(c.get(), 1);
		runCloud();
		File local = new File(ConstantModule.USER_ROOT_DIR, "zhangsan/note/1023.ann");
		// The local note file must equal the cloud note byte for byte once the fetch has run.
		assertEquals(cloudNote, new String(java.nio.file.Files.readAllBytes(local.toPath()), "UTF-8"));

		c.get().findViewById(R.id.go_note_button).performClick();
		View ink = c.get().findViewById(R.id.mNoteView);
		// A down at x 20 and an up at x 200 on the same row draw one horizontal stroke in the note
		// view.
		touch(ink, MotionEvent.ACTION_DOWN, 20, 300);
		touch(ink, MotionEvent.ACTION_UP, 200, 300);
		c.get().findViewById(R.id.mNoteCloseBtn).performClick();
		// Closing the note view saves the stroke locally, so the file grows past the fetched note
		// before the upload is triggered.
		waitFor(() -> local.length() > cloudNote.length());
		c.pause();
		runCloud();
		// Splitting on "<line" gives one more part than there are lines, so 3 parts mean 2 lines:
		// the seeded one plus the drawn one.
		assertEquals(2, http("/note?user=zhangsan&ssid=1023&kind=ann", null).split("<line").length - 1);
	}

	@Test
	public void sharersAreListedAndTheirNotesFetched() throws Exception {
		ActivityController<ReaderEx> c = openAs(shelve(801, 3, pdg("p801", 3)), "zhangsan");
		ReaderEx a = c.get();
		waitPage(a, 1);
		runCloud();
		// Opening the note list starts the sharers request, which only reaches the popup after
		// runCloud.
		a.findViewById(R.id.go_note_list_button).performClick();
		runCloud();
		View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
		ListView users = (ListView) popup.findViewById(R.id.note_list_lv_users);
		assertEquals("lisi", users.getAdapter().getItem(0));

		// Clicking the first sharer fetches their notes into share/801_<name>.ann, and the list
		// then holds exactly one entry.
		users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
		idle(100);
		runCloud();
		assertTrue(new File(ConstantModule.USER_ROOT_DIR, "share/801_lisi.ann").length() > 0);
		assertEquals(1, ((ListView) popup.findViewById(R.id.note_list_lv_list)).getAdapter().getCount());

		((CheckBox) popup.findViewById(R.id.cbShareMyNote)).setChecked(true);
		// Ticking the share box starts an upload; afterwards the server's sharer list for this
		// book includes the signed-in user.
		idle(100);
		runCloud();
		assertTrue(http("/sharers?ssid=801", null).contains("zhangsan"));
	}

	@Test
	public void aNoticeFromOutsideTheAppIsIgnored() throws Exception {
		// A well-formed note file outside the reader's user directory, used as the subject of a
		// forged notice.
		File other = file("other.ann");
		java.nio.file.Files.write(other.toPath(), "<notes><page num=\"1\" type=\"6\" w=\"320.0\"><line sx=\"1\" sy=\"1\" ex=\"50\" ey=\"1\" color=\"-65536\" width=\"5\"/></page></notes>".getBytes("UTF-8"));
		ActivityController<ReaderEx> c = openAs(shelve(1031, 3, pdg("p1031", 3)), "zhangsan");
		waitPage(c.get(), 1);
		runCloud();
		// One notice names the outside file and the next names no file at all; neither may put an
		// entry in the note list.
		app().sendBroadcast(new Intent(CloudService.CLOUD_NOTIFY).putExtra("note_file", other.getPath()));
		app().sendBroadcast(new Intent(CloudService.CLOUD_NOTIFY));
		idle(100);
		c.get().findViewById(R.id.go_note_list_button).performClick();
		runCloud();
		View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
		assertEquals(0, ((ListView) popup.findViewById(R.id.note_list_lv_list)).getAdapter().getCount());
	}
}
