/*
 * At startup the application also loads the saved style and the version name. Overriding getModule
 * lets a subclass supply different bindings. getModule runs inside onCreate, so getUniqueId first
 * touches SharedPreferences at that point. Activities are tracked through lifecycle callbacks,
 * while services are tracked only when they are recorded with addService.
 */
package com.gartetor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elnoren.bookshelf.BookOperation;
import com.elnoren.other.CoverBitmapCache;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteBookDao;
import com.elnoren.other.dao.SqliteRecentBookDao;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Global;
import com.elnoren.other.util.ConstantModule;
import com.gartetor.dao.RssSharedData;
import com.gartetor.document.MyStyle;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.name.Names;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.UUID;

import roboguice.RoboGuice;

/**
 * Sets up the injector with the app's module, and keeps the open activities and the services
 * added by action so that exit() can close them all.
 */
public class BaseRoboApplication extends Application {

	/**
	 * Filled and emptied by the lifecycle callbacks; holds the activities that have been created
	 * and not yet destroyed.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Action strings, each stored once.
	 */
	private final List<String> services = new ArrayList<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Installing the injector first lets the rest of startup and every activity inject from
		// it.
		RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
				RoboGuice.newDefaultRoboModule(this), getModule());
		MyStyle.MY_STYLE = RssSharedData.getMyStyle(this);
		try {
			Global.localVerName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activities.add(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	/** 注入的绑定 */
	protected Module getModule() {
		return new ConstantModule() {
			@Override
			protected void configure() {
				// bookshelf, book database, downloads
				bind(IBookDao.class).to(SqliteBookDao.class);
				bind(IShelfDao.class).to(SqliteShelfDao.class);
				bind(IRecentBookDao.class).to(SqliteRecentBookDao.class);
				bind(CoverBitmapCache.class).toInstance(new CoverBitmapCache(50));
				// Returns the Context current at injection time, cast to the adapter. It may only
				// be injected where that context implements BookOperation.BookViewEventAdapter,
				// otherwise the cast throws ClassCastException.
				bind(BookOperation.BookViewEventAdapter.class).toProvider(new Provider<BookOperation.BookViewEventAdapter>() {
					@Inject
					private Provider<Context> context;

					@Override
					public BookOperation.BookViewEventAdapter get() {
						return (BookOperation.BookViewEventAdapter) context.get();
					}
				});
				// One list instance is shared by every injection point, so history added in one
				// place is seen in all of them.
				bind(List.class).annotatedWith(Names.named("cloudSearchHistory")).toInstance(new ArrayList<String>());
				// Every injected Executor is the same cached pool, which adds threads as tasks
				// arrive.
				bind(Executor.class).toInstance(Executors.newCachedThreadPool());
				// reader
				bind(String.class).annotatedWith(Names.named("uniqueId")).toInstance(getUniqueId());
				bind(File.class).annotatedWith(Names.named("homeFolder")).toInstance(ConstantModule.homeFolder);
			}
		};
	}

	/** 本机的编号：第一次用时生成并保存 */
	private String getUniqueId() {
		SharedPreferences sp = getSharedPreferences("ss_Config", MODE_PRIVATE);
		String id = sp.getString("uniqueId", null);
		if (id == null) {
			// A random UUID without its four hyphens gives 32 hex characters; commit writes it
			// synchronously, so later calls read the same id.
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("uniqueId", id).commit();
		}
		return id;
	}

	/** 记录以Action启动的服务，退出时停止 */
	public void addService(String action) {
		if (!services.contains(action)) {
			services.add(action);
		}
	}

	/** 退出程序：关闭所有界面并停止加入的服务 */
	public void exit() {
		// Iterates over a copy so that removals made by onActivityDestroyed cannot break the loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		for (String action : services) {
			// setPackage limits each Intent to this app's package.
			stopService(new Intent(action).setPackage(getPackageName()));
		}
		// Clearing means a later exit stops only services added after this one.
		services.clear();
	}
}
