package com.gartetor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.RssCollectionsInfo;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Base of the app's Robolectric tests. The app keeps singletons (DAOs, caches) in static fields,
 * and Robolectric keeps one class loader for all tests, so after each test those fields are
 * cleared and the next test starts on its own fresh database and context. Before that, the
 * background work that the test started finishes (and its results reach the main thread), so none
 * of it runs into the next test's databases, and the JVM's shared cookie jar is emptied, as a
 * fresh start of the app finds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static List<Field> singletonFields;

	/** Threads that were still running the app's code when a test ended and have been reported once. */
	private static final Set<Thread> abandoned = new HashSet<Thread>();

	private static final String[] APP_PACKAGES = { "com.gartetor.", "com.elnoren.", "com.superlib.", "com.baidu.",
			"com.artifex.", "com.iflytek.", "com.renn." };

	/** Runs the main looper (and its clock) until the condition holds; background tasks run on real threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("condition not reached in 20 s");
	}

	/** Stores a subscription of the owner ("guest" or a card number) at school 963. */
	public static void subscribe(String siteId, String siteName, int resourceType, String owner) {
		RssCollectionsInfo info = new RssCollectionsInfo();
		info.setSiteId(siteId);
		info.setSiteName(siteName);
		info.setResourceType(resourceType);
		info.setOwner(owner);
		info.setSchoolId(963);
		SqliteCollectionsDao.getInstance(RuntimeEnvironment.getApplication()).insert(info);
	}

	@After
	public void clearSingletons() throws Exception {
		try {
			finishBackgroundWork();
		} finally {
			if (CookieHandler.getDefault() instanceof CookieManager) {
				((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
			}
			clearFields();
		}
	}

	/**
	 * Runs the main looper until no other thread is in the app's code, twice in a row. A thread still
	 * busy after 20 s fails the test that left it, once.
	 */
	private static void finishBackgroundWork() {
		long end = System.currentTimeMillis() + 20000;
		for (int quiet = 0; quiet < 2;) {
			shadowOf(Looper.getMainLooper()).idle();
			Map<Thread, StackTraceElement[]> busy = busyThreads();
			quiet = busy.isEmpty() ? quiet + 1 : 0;
			if (!busy.isEmpty() && System.currentTimeMillis() > end) {
				abandoned.addAll(busy.keySet());
				Map.Entry<Thread, StackTraceElement[]> first = busy.entrySet().iterator().next();
				AssertionError e = new AssertionError("background thread " + first.getKey().getName() + " still running after the test");
				e.setStackTrace(first.getValue());
				throw e;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static Map<Thread, StackTraceElement[]> busyThreads() {
		Map<Thread, StackTraceElement[]> busy = new HashMap<Thread, StackTraceElement[]>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() != Thread.currentThread() && !abandoned.contains(e.getKey()) && runsApp(e.getValue())) {
				busy.put(e.getKey(), e.getValue());
			}
		}
		return busy;
	}

	private static boolean runsApp(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			for (String p : APP_PACKAGES) {
				if (frame.getClassName().startsWith(p)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void clearFields() throws Exception {
		for (Field field : singletonFields()) {
			if (!needsInit(field.getDeclaringClass())) {
				field.set(null, null);
			}
		}
		// The readers' cloud notices go through LocalBroadcastManager: a new one holds no
		// receiver of an earlier test.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	private static boolean needsInit(Class<?> c) throws Exception {
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return ((sun.misc.Unsafe) f.get(null)).shouldBeInitialized(c);
	}

	private static synchronized List<Field> singletonFields() throws Exception {
		if (singletonFields != null) {
			return singletonFields;
		}
		singletonFields = new ArrayList<Field>();
		Path classes = Paths.get("target/classes");
		List<String> names = new ArrayList<String>();
		for (String top : new String[] { "com/gartetor", "com/elnoren", "com/baidu", "com/superlib" }) {
			if (!new File(classes.toFile(), top).isDirectory()) {
				continue;
			}
			try (Stream<Path> files = Files.walk(classes.resolve(top))) {
				files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
					String name = classes.relativize(p).toString();
					names.add(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'));
				});
			}
		}
		ClassLoader loader = AppTest.class.getClassLoader();
		for (String name : names) {
			Class<?> c;
			try {
				c = Class.forName(name, false, loader);
			} catch (Throwable e) {
				continue;
			}
			for (Field field : c.getDeclaredFields()) {
				int m = field.getModifiers();
				Class<?> t = field.getType();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !t.isPrimitive()
						&& (t.isAssignableFrom(c) || Context.class.isAssignableFrom(t)
								|| SQLiteOpenHelper.class.isAssignableFrom(t) || SQLiteDatabase.class.isAssignableFrom(t))) {
					field.setAccessible(true);
					singletonFields.add(field);
				}
			}
		}
		return singletonFields;
	}
}
