/*
 * Shows one OPDS catalogue source, passed in as the "library" intent extra, as a stack of list
 * levels, each pushed onto subContents and the container layout with a slide animation and popped
 * on back or a right fling. Taps on a row open a sub-level (directory or login entries), open the
 * book detail screen, open a registration link, or log out, and the add-to-shelf button queues a
 * download. One shared IReaderEx carries the root path, search URL, credentials and the next-page
 * link of whichever load ran last, while each level's SubContentViewHolder keeps its own tasks,
 * adapter and paging flags. Scrolling to a level's end fetches the next page, and finished
 * downloads are broadcast as BOOK_DOWNLOADED so the list refreshes.
 */
package com.gartetor.opds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.bookshelf.BookShelf;
import com.elnoren.reader.note.FileManager;
import com.elnoren.core.DefaultActivity;
import com.elnoren.core.util.StringUtil;
import com.elnoren.download.DownloadListenerImpl;
import com.elnoren.download.book.BookDownloadProvider;
import com.elnoren.download.error.FileAlreadyExistException;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.other.util.UtilBookFileCover;
import com.elnoren.util.Entry;
import com.elnoren.util.IReader;
import com.elnoren.util.Link;
import com.elnoren.util.Md5Util;
import com.gartetor.dao.SqliteLibraryDao;
import com.gartetor.dao.SqliteLibraryLoginInfoDao;
import com.gartetor.document.BookDetailUrlInfo;
import com.gartetor.document.OpdsLibraryInfo;
import com.gartetor.document.OpdsLoginInfo;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.imagecache.WebImgDownlaodTask;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.logic.ContentCenterOpdsSiteLoadTask;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.ui.contentcenter.ContentCenterResourceActivity;
import com.gartetor.util.IReaderEx;
import com.gartetor.util.L;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.NetUtil;
import com.gartetor.util.OpdsLibrariesManager;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.ToastManager;
import com.gartetor.util.AnimationListenerImpl;
import com.gartetor.widget.GestureRelativeLayout;
import com.gartetor.widget.OnControlTaskListener;
import com.google.inject.Inject;
import com.superlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//书源内容显示主页面
//可以是多级OPDS地址的目录浏览（具体级数依赖书源提供的接口）
//每一级列表是逐个添加到全局布局里的，所以需要注意及时移除
public class OpdsSiteActivity extends DefaultActivity implements AbsListView.OnScrollListener, View.OnClickListener {

	private final String TAG = OpdsSiteActivity.class.getSimpleName();

	/**
	 * Request code whose result, a Book plus its URL, starts a download in onActivityResult.
	 */
	protected static final int ACTIVITY_DOWNLOAD_OPDS = 1026562;
	
	/**
	 * Source record from the intent: gives the root URL, title and a fallback search URL for
	 * getSearchStr.
	 */
	private OpdsLibraryInfo library;

	private GestureDetector gestureDetector;

	/**
	 * Stack of level views; index 0 is the root view added in onCreate and the last entry is the
	 * visible level, so size() > 1 means a level can be popped.
	 */
	private ArrayList<View> subContents;

	private ProgressBar pbChannelWait;
	private View vContent;
	private TextView tvTitle;
	private ImageView btnSearch;
	private ListView lvCataContent;
	private GestureRelativeLayout subscriptionContentConter;
	private Context context;
	private Animation animRightIn;
	private Animation animRightOut;
	private Animation animLeftIn;
	private Animation animLeftOut;

	@Inject
	private SharedPreferences preferences;
	
	private final int GOTOBOOKSHELF_REQUEST_CODE = 64;

	/**
	 * The view two below the top, hidden while a new level slides in and made visible again after
	 * a pop.
	 */
	private View prevContent;

	/**
	 * True while a slide animation runs; showSubContent and item clicks do nothing while it is
	 * set, so fast taps cannot stack levels mid-animation.
	 */
	protected boolean isInitContent;

	private final static int DOWNLOAD_COMPLETED = 1;

	// opds Iconnector
	protected IReaderEx iReader;

	/**
	 * Replaced on each loadOpdsSiteData call; runs the deferred task when a slide-in ends and
	 * cancels it on back.
	 */
	private OnControlTaskListener mControlTaskListener;

	private SqliteLibraryDao libraryDao;

	/**
	 * Last credentials typed, used to prefill the login dialog.
	 */
	protected String lastUsername, lastPassword;

	/**
	 * Adapter of the newest level built by initOpdsSiteList; download events and onResume refresh
	 * only this one, not the root adapter.
	 */
	OpdsSiteAdapter OpdsContentAdapter;

	/**
	 * Set by a level's home button so the next pop also removes the levels under it.
	 */
	protected boolean backToOpdsHome;

	/**
	 * Id of the last book queued from a row's add-to-shelf button.
	 */
	private int SSID;
	private String lastSearchWord;

	public static final String BOOK_DOWNLOADED = "com.superlib.opds.downloaded";
	
	@Inject
	protected IShelfDao shelfDao;
	protected SqliteLibraryLoginInfoDao loginInfoDao;
	private BookDownloadProvider bookDownloadProvider;
	private BookDownloadListener bookDownloadListener;
	/**
	 * Set on iReader as its login handler; its holder is retargeted before each load so a login
	 * retry reaches the level that asked.
	 */
	private LocalLoginHandler opdsLoginHandler = new LocalLoginHandler();
	private GetSearchPathHandler getSearchPathHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		setContentView(R.layout.content_center);
		injectViews();

		// The root view is the first stack entry, so fling and back finish the activity when it is
		// the only one left.
		subContents = new ArrayList<View>();
		subContents.add(vContent);

		animRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		animRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		animLeftIn = AnimationUtils.loadAnimation(this, R.anim.scale_in_left);
		animLeftOut = AnimationUtils.loadAnimation(this, R.anim.scale_out_left);

		libraryDao = new SqliteLibraryDao(context);
		OpdsLibrariesManager.initOpdsLibraryData(context, libraryDao);

		// 接口引用
		iReader = new IReaderEx();
		getSearchPathHandler = new GetSearchPathHandler();
		iReader.setLoginHandler(opdsLoginHandler);
		
		// The extra must be present, since the next lines call methods on it at once.
		library = getIntent().getParcelableExtra("library");
		Log.i("wsg",library.getSearchUrl()+" , "+library.getMainUrl());
		iReader.setSearchUrl(library.getSearchUrl());
		iReader.setInitPath(library.getMainUrl());

		initIReaderLoginInfo();
		
		// Built with isAdd false, so the inflated sub-view is never added to the stack; the root
		// view carries the holder as its tag and uses its adapter and progress bar instead.
		SubContentViewHolder holder = initSubContent(false);
		vContent.setTag(holder);
		holder.pbChannelWait = pbChannelWait;

		tvTitle.setText(library.getTitle());
		ArrayList<Map<String, Entry>> contentList = new ArrayList<Map<String, Entry>>();
		OpdsSiteAdapter OpdsSiteAdapter = new OpdsSiteAdapter(context, contentList);
		holder.opdsAdapter = OpdsSiteAdapter;
		lvCataContent.setAdapter(OpdsSiteAdapter);
		
		// Root load runs at once, without animation, since no level is being pushed.
		loadOpdsSiteData(holder, library.getMainUrl(), false, null);
		btnSearch.setVisibility(View.VISIBLE);
		
		lvCataContent.setOnItemClickListener(onItemClickListener);
		btnSearch.setOnClickListener(this);

		// A right fling pops one level, or closes the screen when only the root is left.
		gestureDetector = new GestureDetector(this, new MyGestureListener(this) {

			@Override
			public void onFling2RightDetected() {
				if (subContents.size() > 1) {
					showSubContent(false);
				} else {
					finish();
					overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
				}
			}
		});

		subscriptionContentConter.setGestureDetector(gestureDetector);
		
		// Receiver for finished downloads; unregistered in onDestroy.
		IntentFilter filter  = new IntentFilter();
		filter.addAction(BOOK_DOWNLOADED);
		registerReceiver(bookDownLoadedReceiver, filter);
		
		// Provider is bridged to this activity and destroyed in onDestroy.
		this.bookDownloadProvider = new BookDownloadProvider();
		bookDownloadProvider.bridge(this);
	}

	private void injectViews() {
		subscriptionContentConter = (GestureRelativeLayout) findViewById(R.id.subscriptionContentConter);
		vContent = findViewById(R.id.llContentCenter);
		tvTitle = (TextView) vContent.findViewById(R.id.tvTitle);
		btnSearch = (ImageView) vContent.findViewById(R.id.btnSearch);
		btnSearch.setVisibility(View.VISIBLE);
		lvCataContent = (ListView) vContent.findViewById(R.id.lvContent);
		pbChannelWait = (ProgressBar) findViewById(R.id.pbContentWait);
	}

	/**
	 * Builds a load task for path that streams entries into holder's adapter. With withAnim the
	 * task waits in mControlTaskListener until the new level's slide-in ends; otherwise it runs
	 * now. A non-null isloadingMore appends instead of clearing. On completion it stores the
	 * next-page link in the holder and, for the root path, writes the subtitle and search URL back
	 * to the source record.
	 */
	protected void loadOpdsSiteData(final SubContentViewHolder holder, final String path, boolean withAnim, final String isloadingMore) {
		final ContentCenterOpdsSiteLoadTask opdsTask = new ContentCenterOpdsSiteLoadTask(context);
		// Records are keyed by the MD5 of the root path, the same key the login table uses.
		OpdsLibraryInfo libraryInfo = libraryDao.get(Md5Util.strToMd5(iReader.getInitPath()));
		// A saved record with no search URL triggers a background lookup that shows or hides the
		// search button.
		if (libraryInfo != null && StringUtil.isEmpty(libraryInfo.getSearchUrl())) {
			//书源未保存检索路径时去获取
			startGetSearchPathThread(holder);
		}
		opdsTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {

			@Override
			public void onPreExecute() {
				// Only a fresh load clears the list; the login retry passes "true" to keep the
				// rows already shown.
				if (isloadingMore == null)
					holder.opdsAdapter.clear();
			}

			@Override
			public void onUpdateProgress(Object obj) {
				opdsOnUpdateProgress(holder, obj);
			}

			@Override
			public void onPostExecute(Object obj) {

				holder.opdsAdapter.notifyDataSetChanged();
				if (holder.opdsAdapter.getCount() <= 0) {
					ToastManager.showTextToast(context, R.string.opds_no_book);
				}
				// 设置当前列表下是否有更多页面，标志loadingMore
				if (iReader.getNextpage() != null) {
					if (iReader.getNextpage().getLinkhref() != null) {
						holder.nextPage = iReader.getNextpage();
					}
					holder.loadingMore = false;
				}
				// 更新book library summary，update之
				L.i(TAG, "init path:" + iReader.getInitPath() + "\npath:" + iReader.getPath());
				// Only the root listing updates the saved source record.
				if (iReader.getInitPath().equals(iReader.getPath())) {
					if (iReader.getSubtitle() != null && !iReader.getSubtitle().equals("")) {
						L.i(TAG, "update summary :" + iReader.getSubtitle() + "\nfor path:" + iReader.getPath());
						// Newlines and tabs are stripped so the summary fits on one line.
						libraryInfo.setSummary(iReader.getSubtitle().replaceAll("\n|\t", ""));
					}
					if (iReader.getSearchUrl() != null) {
						L.i(TAG, "update search url :" + iReader.getSearchUrl() + "\nfor path:" + iReader.getPath());
						libraryInfo.setSearchUrl(iReader.getSearchUrl());
					}
					libraryDao.update(libraryInfo);
				}
				if (holder.pbChannelWait != null)
					holder.pbChannelWait.setVisibility(View.GONE);
			}
		});

		// Credentials are reloaded before every load because a login dialog may have just saved
		// new ones.
		initIReaderLoginInfo();
		// Cleared so that a next page seen in onPostExecute comes from this load and not the
		// previous level.
		iReader.setNextpage(null);
		opdsTask.setIReader(iReader);
		holder.opdsTask = opdsTask;
		opdsLoginHandler.setHolder(holder);

		L.i(TAG, "load opds site path:" + path);
		// Each call replaces the listener, so back cancels only the latest level's task.
		mControlTaskListener = new OnControlTaskListener() {

			@Override
			public void onExecuteTask() {
				opdsTask.execute(path);
			}

			@Override
			public void onCancelTask() {
				opdsTask.cancel(true);
			}
		};
		if (withAnim)
			showSubContent(true);
		else
			opdsTask.execute(path);
	}

	//开启子线程去获取是否有检索路径
	protected void startGetSearchPathThread(SubContentViewHolder holder) {
		GetSearchPathThread getSearchPathThread = new GetSearchPathThread();
		getSearchPathThread.setHolder(holder);
		getSearchPathHandler.setHolder(holder);
		getSearchPathThread.setHandler(getSearchPathHandler);
		getSearchPathThread.start();
	}

	/**
	 * Each progress object is one row map. A "data" entry with a cover link also downloads its
	 * cover to a local path keyed by the hash of cover and book URL, the same key
	 * copyOpdsCover2BookFolder later reads by ssid.
	 */
	private void opdsOnUpdateProgress(final SubContentViewHolder holder, Object obj) {
		@SuppressWarnings("unchecked")
		Map<String, Entry> em = (Map<String, Entry>) obj;
		holder.opdsAdapter.add(em);
		final Entry dataEntry = em.get("data");
		if (dataEntry != null && dataEntry.getBookcover() != null && dataEntry.getBookcover().getLinkhref() != null) {
			WebImgDownlaodTask task = new WebImgDownlaodTask(context);
			task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
				@Override
				public void onPostExecute(Object obj) {
					holder.opdsAdapter.notifyDataSetChanged();
				}
			});
			task.execute(new String[] { dataEntry.getBookcover().getLinkhref(), PathUtil.getLocalOpdsCoverPath(Md5Util.buildSsidByUrl(getCoverUrl(dataEntry), getBookUrl(dataEntry))) });
		}
	}

	/**
	 * Creates a new level, adds it to the stack and layout, and makes its adapter the new
	 * OpdsContentAdapter whose add-to-shelf button starts a download.
	 */
	private SubContentViewHolder initOpdsSiteList() {
		ArrayList<Map<String, Entry>> firstEntry = new ArrayList<Map<String, Entry>>();
		OpdsContentAdapter = new OpdsSiteAdapter(context, firstEntry, shelfDao, R.layout.opds_search_book_list_item);
		OpdsContentAdapter.setAddToBookShelfListener(new OpdsSiteAdapter.BtnAddToBookShelfListener() {
			@Override
			public void addToBookShelf(Entry data) {
//				数据逻辑，布局控件点击后实现
				downloadOpdsBook(data);
			}
		});

		SubContentViewHolder holder = initSubContent(true);
		holder.btnOpdsHome.setVisibility(View.GONE);
		holder.btnOpdsHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToOpdsHome = true;
				showSubContent(false);
			}
		});
		holder.lvContent.setAdapter(OpdsContentAdapter);
		holder.btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearchAlert();
			}
		});

		holder.opdsAdapter = OpdsContentAdapter;
		holder.lvContent.setOnItemClickListener(onItemClickListener);

		return holder;
	}

	/**
	 * With sub-levels open, back cancels the latest load and pops one level instead of leaving the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if (subContents.size() > 1) {
			if (mControlTaskListener != null)
				mControlTaskListener.onCancelTask();
			showSubContent(false);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
		}
	}

	/**
	 * Reuses the two-field dialog layout, hiding the second row and label to leave one keyword
	 * field.
	 */
	private void showSearchAlert() {
		if (iReader == null || iReader.getSearchUrl() == null) {
			ToastManager.showTextToast(context, "当前书源未提供搜索功能");
		} else {
			View view = getDialogView();
			((TextView) view.findViewById(R.id.tvTitle)).setText("搜索图书");
			final TextView tvLabel1 = (TextView) view.findViewById(R.id.label1);
			final LinearLayout layout2 = (LinearLayout) view.findViewById(R.id.sublayout2);
			layout2.setVisibility(View.GONE);
			tvLabel1.setVisibility(View.GONE);
			final EditText edit1 = (EditText) view.findViewById(R.id.myedit1);
			edit1.setHint("请输入关键词");

			if (lastSearchWord != null && !lastSearchWord.equals("")) {
				edit1.setText(lastSearchWord);
			}

			final Dialog dialog = createDialog();

			view.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btnOpdsSearchBooksOnClicked(edit1, dialog);
				}
			});
			view.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			setDialogView(view, dialog);
			dialog.show();
		}
	}

	/**
	 * Query-parameter markers tried in order when a search URL has no {searchTerms} placeholder.
	 */
	protected String[] searchStrs = new String[] { "search=", "query=", "q=", "param=term=" };

	/**
	 * An empty keyword only shows a toast; otherwise the search URL is built and a results level
	 * is pushed with animation.
	 */
	private void btnOpdsSearchBooksOnClicked(EditText edit1, Dialog dialog) {
		String name = edit1.getText().toString();
		if (name != null && !name.equals("")) {
			lastSearchWord = name;
			String searchStr = getSearchStr(iReader.getSearchpath(), name);
			if (searchStr != null) {
				L.i(TAG, searchStr);
				// getSearchStr has already substituted any {searchTerms}, so this replace only
				// acts if the keyword text itself contains it.
				loadOpdsSiteData(initOpdsSiteList(), searchStr.replace("{searchTerms}", Uri.encode(name)), true, null);
				getCurHolder().tvSubTitle.setText("搜索结果");
				dialog.dismiss();
			} else {
				L.i(TAG, "search path is null!");
			}
		} else {
			if (name == null || name.equals(""))
				ToastManager.showTextToast(context, "关键词不能为空");
		}
	}

	protected String getSearchStr(String searchpath, String name) {
		String searchStrTmp;
		if (searchpath == null) {
			if (library.getSearchUrl() == null) {
				return null;
			} else
				searchpath = library.getSearchUrl();
		}
		if (searchpath.indexOf("{searchTerms}") == -1) {
			for (int i = 0; i < searchStrs.length; i++) {
				if (searchpath.indexOf(searchStrs[i]) != -1) {
					searchStrTmp = searchpath.substring(0, searchpath.indexOf(searchStrs[i]) + searchStrs[i].length());
					return searchStrTmp + Uri.encode(name);
				}
			}
			return searchpath + Uri.encode(name);
		} else
			return searchpath.replace("{searchTerms}", Uri.encode(name));
	}

	/**
	 * show true slides the top view in, scales the one below out and hides the one below that,
	 * then runs the deferred load when the slide-in ends. show false slides the top out and scales
	 * the one below back in. After the animation the top is removed and prevContent shown again.
	 * Needs at least two views in the stack.
	 */
	private void showSubContent(boolean show) {
		if (!isInitContent) {
			final View vSubContent = subContents.get(subContents.size() - 1);
			View vContent = subContents.get(subContents.size() - 2);
			if (subContents.size() >= 3)
				prevContent = subContents.get(subContents.size() - 3);
			if (show) {
				if (prevContent != null) {
					prevContent.setVisibility(View.GONE);
				}

				vSubContent.setVisibility(View.VISIBLE);
				vSubContent.setPadding(0, 0, 0, 0);

				vSubContent.startAnimation(animRightIn);
				animRightIn.setAnimationListener(new AnimationListenerImpl() {

					@Override
					public void onAnimationStart(Animation animation) {
						isInitContent = true;
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						isInitContent = false;
						if (mControlTaskListener != null)
							mControlTaskListener.onExecuteTask();
					}

				});

				vContent.startAnimation(animLeftOut);
			} else {
				// Set only by a home button click and cleared once this loop has run.
				if (backToOpdsHome) {
					SubContentViewHolder holder = (SubContentViewHolder) vContent.getTag();
					while (holder.btnOpdsHome.getVisibility() == View.VISIBLE) {
						vContent.clearAnimation();
						removeSubContentView(vContent);
						vContent = subContents.get(subContents.size() - 1);
						holder = (SubContentViewHolder) vContent.getTag();
					}

					backToOpdsHome = false;
				}

				// Any running animation is cleared first so the slide-out starts at once.
				vSubContent.clearAnimation();
				vSubContent.startAnimation(animRightOut);

				animRightOut.setAnimationListener(new AnimationListenerImpl() {

					@Override
					public void onAnimationStart(Animation animation) {
						isInitContent = true;
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						removeSubContentView(vSubContent);
						// The level now on top may list sources; its list is reloaded from the
						// database.
						clearAndUpdateOpdsLibraryAdapter();
						if (prevContent != null) {
							prevContent.setVisibility(View.VISIBLE);
						}
					}

				});
				vContent.startAnimation(animLeftIn);
			}
		}
	}

	/**
	 * Cancels the level's tasks and clears its data, then drops it from the stack and resets the
	 * animation flag at once. The view itself is removed from the layout in a posted runnable,
	 * outside the animation callback.
	 */
	private void removeSubContentView(final View vSubContent) {
		SubContentViewHolder holder = (SubContentViewHolder) vSubContent.getTag();
		clearSubContentData(holder);
		Handler localHandler = new Handler();
		localHandler.post(new Runnable() {

			@Override
			public void run() {
				subscriptionContentConter.removeView(vSubContent);
			}

		});
		isInitContent = false;
		subContents.remove(vSubContent);
	}

	/**
	 * isCanceled stops a pending search-path thread from updating this level's button. The shared
	 * reader's next page is also cleared so the level below cannot page with this level's link.
	 */
	protected void clearSubContentData(SubContentViewHolder holder) {
		if (holder.opdsTask != null && !holder.opdsTask.isCancelled()) {
			holder.opdsTask.cancel(true);
		}

		if (holder.opdsLoadMoreTask != null && !holder.opdsLoadMoreTask.isCancelled()) {
			holder.opdsLoadMoreTask.cancel(true);
		}

		if (holder.opdsAdapter != null) {
			holder.opdsAdapter.clear();
		}
		holder.loadingMore = false;
		holder.pbChannelWait = null;
		holder.rlWaitMore = null;
		holder.isCanceled = true;
		if (iReader != null) {
			iReader.setNextpage(null);
		}
	}

	/**
	 * Runs only when the current level has a source-list adapter, refilling it from the database.
	 */
	private void clearAndUpdateOpdsLibraryAdapter() {
		if (getCurHolder() != null && getCurHolder().opdsLibraryAdapter != null) {
			getCurHolder().opdsLibraryAdapter.clear();
			getCurHolder().opdsLibraryAdapter.setLibraryList(libraryDao.getAll());
			getCurHolder().opdsLibraryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Inflates one level with a hidden load-more footer. Both the view and its ListView carry the
	 * holder as tag, which onScroll reads. The 10px left padding is reset to 0 when the level
	 * slides in. Only isAdd true adds the view to the layout and stack.
	 */
	private SubContentViewHolder initSubContent(boolean isAdd) {
		SubContentViewHolder holder = new SubContentViewHolder();
		View vSubContent = LayoutInflater.from(this).inflate(R.layout.content_center_sublist, null);
		vSubContent.setPadding(10, 0, 0, 0);
		holder.tvSubTitle = (TextView) vSubContent.findViewById(R.id.tvTitle);
		holder.btnOpdsHome = (Button) vSubContent.findViewById(R.id.btnOpdsHome);
		holder.lvContent = (ListView) vSubContent.findViewById(R.id.lvContent);
		holder.btnSearch = (ImageView) vSubContent.findViewById(R.id.btnSearch);
		holder.pbChannelWait = (ProgressBar) vSubContent.findViewById(R.id.pbSubContentWait);
		holder.pbChannelWait.setVisibility(View.VISIBLE);
		View footerView = LayoutInflater.from(this).inflate(R.layout.listview_footer_more, holder.lvContent, false);
		holder.rlWaitMore = (RelativeLayout) footerView.findViewById(R.id.rlWaitMore);
		Button btnMore = (Button) footerView.findViewById(R.id.btnMore);
		btnMore.setVisibility(View.GONE);
		holder.rlWaitMore.setVisibility(View.GONE);
		holder.lvContent.addFooterView(footerView);
		holder.lvContent.setTag(holder);
		holder.lvContent.setFooterDividersEnabled(true);
		holder.lvContent.setOnScrollListener(this);
		vSubContent.setTag(holder);
		if (isAdd) {
			subscriptionContentConter.addView(vSubContent);
			subContents.add(vSubContent);
		}
		return holder;
	}

	/**
	 * Copies the source's stored credentials into the reader, or clears them, so one source's
	 * login is never sent to another.
	 */
	protected void initIReaderLoginInfo() {
		OpdsLoginInfo loginInfo = getLoginInfo();
		if (loginInfo != null) {
			iReader.setUsername(loginInfo.getUsername());
			iReader.setPasswd(loginInfo.getPassword());
		} else {
			iReader.setUsername(null);
			iReader.setPasswd(null);
		}
	}

	/**
	 * The DAO is created on first use; it is keyed by the MD5 of the root path.
	 */
	private OpdsLoginInfo getLoginInfo() {
		if (loginInfoDao == null)
			loginInfoDao = new SqliteLibraryLoginInfoDao(context);
		// 根据书源主地址获取登陆信息对象
		OpdsLoginInfo loginInfo = loginInfoDao.get(Md5Util.strToMd5(iReader.getInitPath()));
		return loginInfo;
	}

	/**
	 * object is an Entry when opened from a login row, where success opens it as a new level. It
	 * is a String path when sent by LocalLoginHandler, where success retries that page in the same
	 * holder. Cancelling that retry resets loadingMore and restores the holder's next page so
	 * scrolling can try again.
	 */
	protected void showOpdsLoginAlert(String message, final Object object, final SubContentViewHolder holder) {
		View view = getDialogView();
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		if (message != null && !message.equals(""))
			tvTitle.setText(message);
		final EditText etUsername = (EditText) view.findViewById(R.id.myedit1);
		final EditText etPasswd = (EditText) view.findViewById(R.id.myedit2);
		if (lastUsername != null)
			etUsername.setText(lastUsername);
		if (lastPassword != null)
			etPasswd.setText(lastPassword);
		final Dialog dialog = createDialog();
		view.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnOpdsLoginOnClick(object, holder, etUsername, etPasswd);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果是loading more页面取消登录，则设置holder的loadingMore为false
				if (object instanceof String && holder != null) {
					Log.e(TAG, "loading more is set to false");
					holder.loadingMore = false;
					iReader.setNextpage(holder.nextPage);
				}
				dialog.dismiss();
			}
		});

		setDialogView(view, dialog);
		dialog.show();
	}

	private View getDialogView() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_default_alert, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	private Dialog createDialog() {
		Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
		return dialog;
	}

	private void setDialogView(View view, Dialog dialog) {
		dialog.setContentView(view);
	}

	/**
	 * Both fields must be non-empty, or nothing is saved or loaded, though the dialog still
	 * closes. Valid input is stored for this source before the retry so initIReaderLoginInfo picks
	 * it up.
	 */
	private void btnOpdsLoginOnClick(final Object object, final SubContentViewHolder holder, EditText etUsername, EditText etPasswd) {
		String tmpUsername = etUsername.getText().toString();
		String tmpPassword = etPasswd.getText().toString();

		if (tmpUsername != null && tmpPassword != null && !tmpUsername.equals("") && !tmpPassword.equals("")) {
			Log.i(TAG, "opds username:" + tmpUsername);
			lastUsername = tmpUsername;
			lastPassword = tmpPassword;
			OpdsLoginInfo loginInfo = new OpdsLoginInfo(tmpUsername, tmpPassword, iReader.getInitPath(), Md5Util.strToMd5(iReader.getInitPath()));
			loginInfoDao.insertOrUpdate(loginInfo);
			if (object != null) {
				if (object instanceof Entry) {
					final Entry tmpEntry = (Entry) object;
					loadOpdsSiteData(initOpdsSiteList(), tmpEntry.getLink().getLinkhref(), true, null);
					getCurHolder().tvSubTitle.setText(tmpEntry.getTitle());
				} else {
					if (object instanceof String && holder != null) {
						holder.loadingMore = false;
						holder.pbChannelWait.setVisibility(View.VISIBLE);
						// "true" makes onPreExecute keep the rows already shown.
						loadOpdsSiteData(holder, (String) object, false, "true");
					}
				}
			}
		}
	}

	/**
	 * The holder of the visible level, the last stack entry.
	 */
	private SubContentViewHolder getCurHolder() {
		return ((SubContentViewHolder) subContents.get(subContents.size() - 1).getTag());
	}

	private void downloadOpdsBook(Entry dataEntry) {
		String bookUrl = getLinkUrl(dataEntry);
		String coverUrl = getCoverUrl(dataEntry);
		SSID = Md5Util.buildSsidByUrl(coverUrl, bookUrl);
		int bookType = -1;

		String ext = null;
		if (bookUrl != null) {
			int index = bookUrl.lastIndexOf('.');
			if (index > -1)
				ext = bookUrl.substring(index);
		}
		if (ext != null)
			bookType = Book.getBookType(ext);

		// 用服务器返回的类型
		if (bookType == -1)
			bookType = getBookType(dataEntry.getLink());
		// A null title is stored as "未知".
		Log.i(TAG, "download opds\ntitle:" + dataEntry.getTitle() + "\nbookUrl:" + bookUrl + "\ncoverUrl:" + getCoverUrl(dataEntry) + "\ntype:" + bookType);
		Book book = new Book();
		book.setSsid(SSID);
		book.title = dataEntry.getTitle() == null ? "未知" : dataEntry.getTitle();
		book.bookProtocol = bookUrl;
		book.bookType = bookType;
		book.cover = coverUrl;
//		book数据信息收集完成 开始下载
		if (beginOPDSDownload(book, bookUrl))
			showBookShelfDialog(R.string.already_add_to_bookshelf);
	}

	// 启动图书详情页面
	private void gotoBookDetailActivity(Entry item) {
		Intent intent = new Intent(this, OpdsBookDetailActivity.class);

		BookDetailUrlInfo bookDetailUrlInfo = new BookDetailUrlInfo();
		bookDetailUrlInfo.setDownurl(getLinkUrl(item));
		bookDetailUrlInfo.setEpuburl(getLinkUrl(item));

		SearchResultInfo resultInfo = new SearchResultInfo();
		Log.e(TAG, "book title:" + item.getTitle());
		resultInfo.setTitle(item.getTitle() == null ? "未知" : item.getTitle());
		resultInfo.setAuthor(dealAuthorname(item.getAutorname()));
		resultInfo.setIntroduce(item.getContent() == null ? "" : item.getContent());
		resultInfo.setPdfUrl(getLinkUrl(item));
		resultInfo.setCoverUrl(getCoverUrl(item));
		resultInfo.setFrom(ContentCenterResourceActivity.class.getSimpleName());
		// 由封面地址和图书地址生成ssnum
		resultInfo.setSsnum(String.valueOf(Md5Util.buildSsidByUrl(getCoverUrl(item), getBookUrl(item))));

		resultInfo.setPublisher(getInfo(item.getPublisher()));
		resultInfo.setYear(getInfo(item.getIssued()));

		L.i("设置数据库ssid = " + Md5Util.buildSsidByUrl(getCoverUrl(item), getBookUrl(item)));

		intent.putExtra("type", 2);
		intent.putExtra("bookType", getBookType(item.getLink()));
		intent.putExtra("bookDetailUrlInfo", bookDetailUrlInfo);
		intent.putExtra("searchResultInfo", resultInfo);
		startActivityForResult(intent, GOTOBOOKSHELF_REQUEST_CODE);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);

	}

	/**
	 * Returns "未知" for empty text or text made only of "null". Otherwise it removes any "null"
	 * pieces, e.g. "2001null" gives "2001".
	 */
	private String getInfo(String text) {
		if (!StringUtil.isEmpty(text)) {
			if (!StringUtil.isEmpty(text.replaceAll("null", ""))) {
				if (text.contains("null"))
					return text.replaceAll("null", "");
				else
					return text;
			} else
				return "未知";
		} else {
			return "未知";
		}
	}

	/**
	 * Only a successful download-screen result queues a book; the screen then offers to open the
	 * shelf.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 下载页返回图书信息后开始下载
		if (requestCode == ACTIVITY_DOWNLOAD_OPDS) {
			if (resultCode == RESULT_OK) {
				if (resultCode == RESULT_OK) {
					Book book = (Book) data.getParcelableExtra("book");
					String bookUrl = data.getStringExtra("bookUrl");
					if (beginOPDSDownload(book, bookUrl))
						showBookShelfDialog(R.string.already_add_to_bookshelf);
				}
			}
		}
	}

	/**
	 * Uses the parent activity as dialog context when this one is embedded, otherwise itself.
	 */
	private void showBookShelfDialog(int message) {
		Context context = getParent();
		if (context == null)
			context = this;
		new AlertDialog.Builder(context).setTitle(R.string.prompt).setMessage(message).setPositiveButton(R.string.goto_bookshelf, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoBookShelf();
			}
		}).setNegativeButton(R.string.i_know, null).create().show();
	}

	/**
	 * CLEAR_TOP reuses an existing shelf instance and closes activities above it.
	 */
	private void gotoBookShelf() {
		Intent intent = new Intent(this, BookShelf.class);

		/**
		 * 如果书架已经被启动过，这里我们将这个Activity移动到stack的上面，并且之前在它上面的所有Activity都会被出栈。
		 */
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
	}

	/**
	 * Returns false and queues nothing when ssid is 0. Otherwise it sets the global login to the
	 * credentials of a stored source whose host matches the book URL, the last match winning. It
	 * then adds the shelf category from preferences and queues the task. Only the newest listener
	 * is kept for removal in onDestroy.
	 */
	private boolean beginOPDSDownload(Book book, String bookUrl) {
		StatWrapper.onOpenBookShelf(this);
		if (book.ssid != 0) {
			if (loginInfoDao == null)
				loginInfoDao = new SqliteLibraryLoginInfoDao(this);

			List<OpdsLoginInfo> loginInfos = loginInfoDao.getAll();
			ConstantModule.LoginName = null;
			ConstantModule.LoginPw = null;
			for(OpdsLoginInfo opdsLoginInfo:loginInfos){
				//书源站点为同一网址的，则downUrl的主机属于书源站点的域名。
				if(isSameSiteHost(book.bookProtocol, opdsLoginInfo.getMainUrl())){
					ConstantModule.LoginName = opdsLoginInfo.getUsername();
					ConstantModule.LoginPw = opdsLoginInfo.getPassword();
				}
			}
			
			String classifyId = preferences.getString("classify", null);
			book.classify = classifyId;
			book.pdzUrl = bookUrl;

			bookDownloadListener = new BookDownloadListener(book);

			String userAgent = ConstantModule.USER_AGENT;
			final String LoginName = ConstantModule.LoginName;
			final String LoginPw = ConstantModule.LoginPw;
			bookDownloadProvider.addTask(book, shelfDao,
					bookDownloadListener, userAgent,LoginName, LoginPw);
			L.i(TAG, "beginOPDSDownload " + userAgent +", " + LoginName);
			return true;
		}
		return false;
	}

	/**
	 * Hosts match if equal, ignoring case, or if the book host ends with the source host minus its
	 * first label. E.g. source "opds.example.org" gives ".example.org", so "dl.example.org"
	 * matches. A source host with fewer than two dots, such as "example.org", is never widened, so
	 * only an exact host matches it.
	 */
	private boolean isSameSiteHost(String bookUrl, String mainUrl) {
		if (bookUrl == null || mainUrl == null)
			return false;
		String bookHost = Uri.parse(bookUrl).getHost();
		String mainHost = Uri.parse(mainUrl).getHost();
		if (bookHost == null || mainHost == null)
			return false;
		bookHost = bookHost.toLowerCase();
		mainHost = mainHost.toLowerCase();
		if (bookHost.equals(mainHost))
			return true;
		int domainPosition = mainHost.indexOf('.');
		if (domainPosition == -1 || mainHost.indexOf('.', domainPosition + 1) == -1)
			return false;
		return bookHost.endsWith(mainHost.substring(domainPosition));
	}

	/**
	 * Download callbacks for one book: start and pending copy the cached cover and refresh the
	 * list, and completion marks the shelf entry and broadcasts its ssid.
	 */
	class BookDownloadListener extends DownloadListenerImpl {

		private Book book;

		public BookDownloadListener(Book book) {
			super();
			this.book = book;
		}

		@Override
		public void onStart(String id) {
			copyOpdsCover2BookFolder(book.ssid);
			OpdsContentAdapter.notifyDataSetChanged();
		}

		@Override
		public void onCancel(String id) {
		}

		@Override
		public void onProgress(String id, long existLength, long totalLength, long speed) {
		}

		@Override
		public void onCompleted(String id) {
			book.completed = 1;
			shelfDao.updateCompletedFlag(book.ssid);
			// The refresh is posted to the handler so it runs on the thread that created it.
			handler.obtainMessage(DOWNLOAD_COMPLETED).sendToTarget();
			Intent intent = new Intent();
			intent.setAction(BOOK_DOWNLOADED);
			intent.putExtra("ssid",book.ssid);
			L.i("发送ssid = "+book.ssid);
			OpdsSiteActivity.this.sendBroadcast(intent);
		}

		@Override
		public void onError(String id, Throwable error) {
			// A file already on disk counts as a completed download; other errors get no handling
			// here.
			if (error instanceof FileAlreadyExistException) {
				onCompleted(id);
			}

		}

		@Override
		public void onPending(String id) {
			super.onPending(id);
			onStart(id);
		}

	}

	/**
	 * Per-level state: its views, load and load-more tasks, adapter, the next-page link, and
	 * loadingMore, which blocks extra page requests while true.
	 */
	private class SubContentViewHolder {
		boolean isCanceled = false;
		TextView tvSubTitle;
		Button btnOpdsHome;
		RelativeLayout rlWaitMore;
		ListView lvContent;
		ContentCenterOpdsSiteLoadTask opdsTask;
		ContentCenterOpdsSiteLoadTask opdsLoadMoreTask;
		boolean loadingMore = false;
		OpdsSiteAdapter opdsAdapter;
		OpdsLibrariesAdapter opdsLibraryAdapter;
		ImageView btnSearch;
		int countCurPage;
		ProgressBar pbChannelWait;
		Link nextPage;
	}

	/**
	 * Copies the cover cached while browsing into the book's cover location. It never overwrites
	 * an existing cover and skips the copy if no cached file exists. mkdir creates only the last
	 * missing folder.
	 */
	private void copyOpdsCover2BookFolder(int ssid) {
		final String coverPathFrom = PathUtil.getLocalOpdsCoverPath(ssid);
		File coverFileTo = UtilBookFileCover.getCoverFile(ssid);
		File coverFileFrom = new File(coverPathFrom);
		if (!coverFileTo.getParentFile().exists()) {
			// 创建下载路径所在sd卡文件夹
			coverFileTo.getParentFile().mkdir();
		}
		if (!coverFileTo.exists()) {
			// 封面图文件不存在的话拷贝封面图文件
			if (coverFileFrom.exists()) {
				FileManager fileManager = new FileManager();
				fileManager.copyFile(coverFileFrom, coverFileTo.getParentFile(), coverFileTo.getName());
			}
		}
	}

	/**
	 * Refreshes the newest level's list when a download completes.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DOWNLOAD_COMPLETED)
				OpdsContentAdapter.notifyDataSetChanged();
		}

	};

	/**
	 * Refreshes the newest level's list for any BOOK_DOWNLOADED broadcast, once that adapter
	 * exists.
	 */
	private BroadcastReceiver bookDownLoadedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(BOOK_DOWNLOADED)&&OpdsContentAdapter!=null){
				OpdsContentAdapter.notifyDataSetChanged();
			}
			
		}
		
	};
	
	/**
	 * Defaults to 1 for a missing or empty MIME type. Otherwise it takes the index of the first
	 * Book.exts entry whose text after the first character appears in the type; indexes of 6 and
	 * up map to 1. E.g. a match at index 3 gives 3, and at index 7 gives 1.
	 */
	private int getBookType(Link link) {
		int type = 1;

		if (link == null || StringUtil.isEmpty(link.getLinktype()))
			return type;
		else {
			for (int i = 0; i < Book.exts.length; i++) {
				L.i(TAG, "book for download type:" + link.getLinktype());
				if (link.getLinktype().contains(Book.exts[i].substring(1))) {
					type = i < 6 ? i : 1;
					break;
				}
			}

			return type;
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!noNetwork()) {
				// 因为点击可能会较快，而整个动画大致是毫秒级，所以加此判断避免快速点击
				if (isInitContent)
					L.i(TAG, "is init content " + isInitContent);
				else {
					// Positions at or past the adapter count are the load-more footer and are
					// ignored.
					if (position < getCurHolder().opdsAdapter.getCount()) {
						L.i(TAG, "onItemClick ++");
						// 获取当前Entry Map数据
						Map<String, Entry> em = getCurHolder().opdsAdapter.getItem(position);
						// EntryTypeHandler获取data内包含具体哪种entry，并对接口里的具体方法进行复写
						getCurHolder().opdsAdapter.handleEntryType(new OpdsSiteAdapter.EntryTypeHandler() {

							@Override
							public void isNullEntry() {
							}

							@Override
							public void isDirEntry(final Entry dirEntry) {
								loadOpdsSiteData(initOpdsSiteList(), dirEntry.getLink().getLinkhref(), true, null);
								getCurHolder().tvSubTitle.setText(dirEntry.getTitle());
							}

							@Override
							public void isDataEntry(Entry dataEntry) {
								gotoBookDetailActivity(dataEntry);
							}

							/**
							 * 若已经登录(拿到了用户名和密码)，跳转下一页面，若未登陆，跳转登陆页面
							 * */
							@Override
							public void isLoginEntry(final Entry loginEntry) {
								// Without stored credentials for this source the login dialog
								// opens first; otherwise the login row is opened directly.
								if (loginInfoDao != null && loginInfoDao.get(Md5Util.strToMd5(iReader.getInitPath())) == null) {
									showOpdsLoginAlert(getString(R.string.opds_login_title), loginEntry, null);
								} else {
									loadOpdsSiteData(initOpdsSiteList(), loginEntry.getLink().getLinkhref(), true, null);
									getCurHolder().tvSubTitle.setText(loginEntry.getTitle());
								}
							}

							/**
							 * 从数据库删除此书源的登录信息，并返回上一页
							 * */
							@Override
							public void isLogoutEntry(Entry data) {
								// Credentials are deleted by the source key and one level is
								// popped, whether or not the delete succeeded.
								if (loginInfoDao.delete(Md5Util.strToMd5(iReader.getInitPath()))) {
									Log.e(TAG, "delete success");
								} else
									Log.e(TAG, "delete failed");
								onBackPressed();
							}

							@Override
							public void isRegisterEntry(Entry dataEntry) {
								try {
									// The registration link opens in an external viewer; a bad
									// link or missing viewer is only logged.
									Uri uri = Uri.parse(dataEntry.getLink().linkhref);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, em);
					}
				}
			}
		}
	};

	/**
	 * Requests the next page when the footer row is visible and no load is pending. loadingMore is
	 * set before the call so repeated scroll events do not send more. E.g. 20 rows plus footer
	 * gives 21; with first 15 and 6 visible, 15 + 6 = 21 triggers it.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		SubContentViewHolder holder = (SubContentViewHolder) view.getTag();
		if (totalItemCount > 1) {
			if ((firstVisibleItem > 0 || totalItemCount - 1 == holder.countCurPage) && //
					(visibleItemCount + firstVisibleItem == totalItemCount) && !holder.loadingMore) {
				holder.loadingMore = true;
				loadMoreOpds(holder);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Runs only if the shared reader has a next-page link; otherwise loadingMore stays true and no
	 * more requests are made. Rows are appended because this task has no clearing step. The footer
	 * spinner is hidden when the task ends.
	 */
	public void loadMoreOpds(final SubContentViewHolder holder) {
		if (iReader != null && iReader.getNextpage() != null && iReader.getNextpage().getLinkhref() != null) {
			holder.rlWaitMore.setVisibility(View.VISIBLE);
			ContentCenterOpdsSiteLoadTask OpdsSiteLoadTask = new ContentCenterOpdsSiteLoadTask(context);
			OpdsSiteLoadTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {

				@Override
				public void onUpdateProgress(Object obj) {
					opdsOnUpdateProgress(holder, obj);
				}

				@Override
				public void onPostExecute(Object result) {
					holder.opdsAdapter.notifyDataSetChanged();
					if (iReader.getNextpage() != null) {
						L.i(TAG, "has more data : " + iReader.getNextpage().getLinkhref());
						holder.loadingMore = false;
					}
					holder.rlWaitMore.setVisibility(View.GONE);
				}

			});
			holder.opdsLoadMoreTask = OpdsSiteLoadTask;
			initIReaderLoginInfo();
			OpdsSiteLoadTask.setIReader(iReader);
			opdsLoginHandler.setHolder(holder);

			L.i(TAG, "has more page!");
			OpdsSiteLoadTask.execute(iReader.getNextpage().getLinkhref());
		}
	}

	protected boolean noNetwork() {
		if (NetUtil.checkNetwork(context)) {
			return false;
		} else {
			ToastManager.showNoNetWorkMessage(context);
			return true;
		}
	}

	/**
	 * Returns an empty string for a missing cover link so the ssid hash always has an input.
	 */
	private String getCoverUrl(Entry item) {
		String coverUrl;
		if (item.getBookcover() == null || item.getBookcover().getLinkhref() == null) {
			Log.e(TAG, "error! book cover url is null!");
			coverUrl = "";
		} else
			coverUrl = item.getBookcover().getLinkhref();
		return coverUrl;
	}

	private String getBookUrl(Entry item) {
		String bookUrl;
		if (item.getLink() == null || item.getLink().getLinkhref() == null) {
			Log.e(TAG, "error! book url is null!");
			bookUrl = "";
		} else
			bookUrl = item.getLink().getLinkhref();
		return bookUrl;
	}

	/**
	 * Same result as getBookUrl without the log line.
	 */
	private String getLinkUrl(Entry item) {
		return item.getLink() == null ? "" : (item.getLink().getLinkhref() == null ? "" : item.getLink().getLinkhref());
	}

	private String dealAuthorname(String autorname) {
		if (autorname == null)
			autorname = "未知";
		else {
			int subIndex = autorname.indexOf("http:");
			if (subIndex != -1) {
				autorname = autorname.substring(0, subIndex);
			}
		}
		return autorname;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows download states that changed while the screen was hidden.
		if(OpdsContentAdapter != null)
			OpdsContentAdapter.notifyDataSetChanged();
	}

	/**
	 * Closes both DAOs, unregisters the receiver and detaches the newest download listener by its
	 * ssid before destroying the provider.
	 */
	@Override
	protected void onDestroy() {
		if (loginInfoDao != null) {
			loginInfoDao.close();
		}

		if (libraryDao != null) {
			libraryDao.close();
		}

		unregisterReceiver(bookDownLoadedReceiver);
		
		if (bookDownloadListener != null) {
			String taskId = String.valueOf(bookDownloadListener.book.ssid);
			bookDownloadProvider.removeListener(taskId, bookDownloadListener);
		}
		bookDownloadProvider.destroy();

		super.onDestroy();
	}

	/**
	 * what 1 carries a map with "message" and "path"; it opens the login dialog so that a login
	 * retries that path in the current holder. what 2 reports a failed connection.
	 */
	private class LocalLoginHandler extends Handler {

		private SubContentViewHolder holder;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				Map<String, Object> list = (Map<String, Object>) msg.obj;
				showOpdsLoginAlert((String) list.get("message"), (String) list.get("path"), holder);
				break;

			case 2:
				ToastManager.showTextToast(context, "连接服务器失败");
				break;
			}
		}

		public void setHolder(SubContentViewHolder holder) {
			this.holder = holder;
		}
	}

	/**
	 * Handles the root view's search button.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSearch) {
			showSearchAlert();
		}
	}

	/**
	 * Reads the reader's search path off the main thread and posts the result. It posts nothing if
	 * the holder is null or its level was already removed.
	 */
	public class GetSearchPathThread extends Thread {
		private SubContentViewHolder holder;
		private Handler handler;

		@Override
		public void run() {
			super.run();
			String searchPath = iReader.getSearchpath();
			if (searchPath != null && !searchPath.equals("") && holder != null && !holder.isCanceled) {
				handler.obtainMessage(GetSearchPathHandler.HAS_SEARCH_PATH, searchPath).sendToTarget();
			} else {
				if (holder != null && !holder.isCanceled)
					handler.sendEmptyMessage(GetSearchPathHandler.NOT_HAS_SEARCH_PATH);
			}
		}

		public void setHandler(Handler getSearchPathHandler) {
			this.handler = getSearchPathHandler;
		}

		public void setHolder(SubContentViewHolder holder) {
			this.holder = holder;
		}
	}

	/**
	 * Shows the holder's search button and saves a new search path to the source record, keyed by
	 * the MD5 of IReader.path, when it differs. Without a path it hides the button. Messages
	 * arriving after the activity starts finishing are ignored.
	 */
	private class GetSearchPathHandler extends Handler {
		public static final int HAS_SEARCH_PATH = 1;
		public static final int NOT_HAS_SEARCH_PATH = 2;
		private SubContentViewHolder holder;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HAS_SEARCH_PATH:
				if (!isFinishing()) {
					this.getHolder().btnSearch.setVisibility(View.VISIBLE);
					if (msg.obj != null) {
						OpdsLibraryInfo libraryInfo = libraryDao.get(Md5Util.strToMd5(IReader.path));
						if (libraryInfo != null && (libraryInfo.getSearchUrl() == null || !(libraryInfo.getSearchUrl().equals((String) msg.obj)))) {
							libraryInfo.setSearchUrl((String) msg.obj);
							libraryDao.update(libraryInfo);
						}
					}
				}
				break;

			case NOT_HAS_SEARCH_PATH:
				if (!isFinishing()) {
					this.getHolder().btnSearch.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}

		private SubContentViewHolder getHolder() {
			return holder;
		}

		public void setHolder(SubContentViewHolder holder) {
			this.holder = holder;
		}

	}
}
