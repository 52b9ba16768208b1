/*
 * Binds a list of OPDS catalog rows to list item views. Each row is a map keyed by entry kind, and
 * handleEntryType picks one entry by a fixed priority. It then calls back into an anonymous
 * EntryTypeHandler built in getView, which fills a recycled ViewHolder. Login, logout, dir and
 * register entries go through setTitleAndContent. Data entries also show content, a locally cached
 * cover, and a shelf state icon looked up through shelfDao by an id built from the cover and book
 * URLs. Tapping that icon passes the entry to the registered add-to-shelf listener.
 */
package com.gartetor.opds;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.core.util.StringUtil;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.util.Entry;
import com.elnoren.util.Md5Util;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.util.L;
import com.superlib.R;

import java.util.List;
import java.util.Map;

public class OpdsSiteAdapter extends BaseAdapter {

	private List<Map<String, Entry>> entryList;
	private LayoutInflater layoutInflater;
	private Context context;
	private int layoutId;
	/**
	 * Holds the id of the most recently bound data row; each bind overwrites it, so it reflects
	 * only the last getView call.
	 */
	private int SSNUM = 0;
	protected final String TAG =OpdsSiteAdapter.class.getSimpleName();
	private BtnAddToBookShelfListener addToBookShelfListener;
	/**
	 * Stays null with the two-argument constructor, and then every data row shows the add icon.
	 */
	protected IShelfDao shelfDao;
	private ImageCache imgCache;

	/**
	 * Implemented by the host to react when the state icon of a data row is tapped.
	 */
	interface BtnAddToBookShelfListener {
		void addToBookShelf(Entry item);
	}

	public OpdsSiteAdapter(Context context, List<Map<String, Entry>> entryList) {
		this.context = context;
		this.entryList = entryList;
		// Default row layout; a layout passed to the other constructor must contain the same view
		// ids that getView looks up.
		layoutId = R.layout.rss_cata_list_item;
		layoutInflater = LayoutInflater.from(context);
		imgCache = ImageCache.getInstance();
	}

	public OpdsSiteAdapter(Context context,
			List<Map<String, Entry>> entryList, IShelfDao shelfDao,
			int layoutId) {
		this.context = context;
		this.entryList = entryList;
		this.layoutId = layoutId;
		this.shelfDao = shelfDao;
		layoutInflater = LayoutInflater.from(context);
		imgCache = ImageCache.getInstance();
	}

	public void clear() {
		entryList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged, unlike clear, so callers must refresh after adding.
	 */
	public void add(Map<String, Entry> channelInfo) {
		entryList.add(channelInfo);
	}

	public int getCount() {
		return entryList.size();
	}

	public Map<String, Entry> getItem(int position) {
		return entryList.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// Views are inflated and looked up only for a fresh row; recycled rows reuse the holder
		// kept in the tag, so every branch below must reset any visibility it relies on.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(layoutId, null);
			holder.layout = convertView;

			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.tvRssCataItemName);
			holder.tvAbstract = (TextView) convertView
					.findViewById(R.id.tvRssCataItemAbstract);
			holder.tvAbstract2 = (TextView) convertView
					.findViewById(R.id.tvRssCataItemAbstract2);
			holder.ivCover = (ImageView) convertView.findViewById(R.id.iCover);
			holder.ivState = (ImageView) convertView.findViewById(R.id.ivDownloadState);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		handleEntryType(new EntryTypeHandler() {
			@Override
			public void isNullEntry() {
				L.i(TAG, "listview item 未获取到数据");
				holder.layout.setVisibility(View.GONE);
			}

			@Override
			public void isLoginEntry(Entry loginEntry) {
				setTitleAndContent(loginEntry, holder);
			}

			@Override
			public void isLogoutEntry(Entry logoutEntry) {
				setTitleAndContent(logoutEntry, holder);
			}

			@Override
			public void isDirEntry(Entry dirEntry) {
				setTitleAndContent(dirEntry, holder);
			}

			@Override
			public void isDataEntry(final Entry dataEntry) {
				if (dataEntry.getTitle() != null) {
					holder.tvTitle.setText(dataEntry.getTitle());
				} else {
					holder.tvTitle.setText("");
				}
				if (dataEntry.getAutorname() != null) {
					String authorname = dealAuthorname(dataEntry.getAutorname());
					holder.tvAbstract.setText(authorname);
					holder.tvAbstract.setMaxLines(1);
					holder.tvAbstract.setVisibility(View.VISIBLE);
				} else {
					holder.tvAbstract.setVisibility(View.GONE);
				}
				if (dataEntry.getContent() != null) {
					Spanned content = dealContent(dataEntry.getContent());
					holder.tvAbstract2.setText(content);
					holder.tvAbstract2.setVisibility(View.VISIBLE);
				} else {
					holder.tvAbstract2.setVisibility(View.GONE);
				}

				// Both icons are made visible again because setTitleAndContent hides them on rows
				// that may later be recycled for data entries.
				holder.ivCover.setVisibility(View.VISIBLE);
				holder.ivState.setVisibility(View.VISIBLE);
				// The placeholder background and cleared image come first, so a recycled row does
				// not keep the previous book's cover when no cached bitmap is found.
				holder.ivCover
						.setBackgroundResource(R.drawable.opds_book_loading_cover);
				holder.ivCover.setImageDrawable(null);

				if (dataEntry.getBookcover() != null) {
					if (dataEntry.getBookcover().getLinkhref() != null) {
						// The cache path uses the same id as SSNUM below: when the cover link
						// exists, getCoverUrl returns that same link, so both ids match.
						String imageLocalPath = PathUtil
								.getLocalOpdsCoverPath(Md5Util
										.buildSsidByUrl(dataEntry
												.getBookcover().getLinkhref(),
												getBookUrl(dataEntry)));

						Bitmap bitmap = imgCache.getLocalImgByPath(imageLocalPath);

						if (bitmap != null) {
							holder.ivCover.setImageBitmap(bitmap);
							holder.ivCover
									.setBackgroundResource(R.drawable.book_cover_bg);
						}
					}
				}
				// Missing cover or book links become empty strings, so an id is still built and
				// the shelf lookup still runs.
				SSNUM = Md5Util.buildSsidByUrl(getCoverUrl(dataEntry), getBookUrl(dataEntry));
				L.i("adapter ssid = " + SSNUM );
				// A book already on the shelf gets a disabled icon, so the click listener below
				// does not fire; completed == 1 selects the finished icon, any other value the
				// in-progress one.
				if (shelfDao != null && shelfDao.isExist(SSNUM)) {
					Book book = shelfDao.get(SSNUM, SqliteShelfDao.BOOK_INFO_MAPPER);
					holder.ivState.setEnabled(false);
					if(book.getCompleted() == 1){
						holder.ivState.setImageResource(R.drawable.rss_offline_downloading_done);
					}else{
						holder.ivState.setImageResource(R.drawable.rss_offline_downloading);
					}
				}else{
					holder.ivState.setImageResource(R.drawable.channel_btn_add);
					holder.ivState.setEnabled(true);
				}
				
				// A new listener is set on each bind so that a tap refers to the entry now shown
				// in this recycled row; it does nothing while no listener is registered.
				holder.ivState.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (addToBookShelfListener != null) {
							addToBookShelfListener
									.addToBookShelf(dataEntry);
						}
					}
				});

			}

			@Override
			public void isRegisterEntry(Entry dataEntry) {
				setTitleAndContent(dataEntry, holder);
			}

			// Strips newlines and tabs before parsing as HTML; null never arrives here because the
			// caller checks for it.
			private Spanned dealContent(String content) {
				Spanned spanned = StringUtil.isEmpty(content) ? Html
						.fromHtml("") : Html.fromHtml(content.replaceAll(
						"\n|\t", ""));
				return spanned;
			}

		}, entryList.get(position));

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	private String dealAuthorname(String autorname) {
		String authorname = null;
		if (StringUtil.isEmpty(autorname)) {
			authorname = "作者：未知";
		} else {
			if (!autorname.contains("作者")) {
				autorname = "作者：" + autorname;
			}
			autorname = autorname.replaceAll("\n|\t", "");
			int index = autorname.indexOf("http:");
			if (index == -1) {
				authorname = autorname;
			} else {
				authorname = autorname.substring(0, index);
			}
		}
		return authorname;
	}

	/**
	 * A missing or blank author hides the author line and pads the title instead; the content text
	 * and state icon are hidden for every entry passed here.
	 */
	protected void setTitleAndContent(final Entry entry, ViewHolder viewHolder) {
		if (entry.getTitle() != null) {
			viewHolder.tvTitle.setText(entry.getTitle().trim());
		} else {
			viewHolder.tvTitle.setText("");
		}
		if (entry.getAutorname() == null
				|| entry.getAutorname().trim().equals("")) {
			viewHolder.tvTitle.setPadding(8, 16, 8, 16);
			viewHolder.tvAbstract.setVisibility(View.GONE);
		} else {
			String name = dealAuthorname(entry.getAutorname().replaceAll(
					"\n|\t", ""));
			viewHolder.tvAbstract.setText(name);
			viewHolder.tvAbstract.setVisibility(View.VISIBLE);
		}
		if (entry.getBookcover() == null
				&& viewHolder.ivCover.getVisibility() != View.GONE) {// 非data
																		// 目录,因为
																		// viewHolder
																		// 是由
																		// convertView
																		// 复用的
			viewHolder.ivCover.setVisibility(View.GONE);
		}
		viewHolder.tvAbstract2.setVisibility(View.GONE);
		viewHolder.ivState.setVisibility(View.GONE);
	}

	/**
	 * Only one entry per row is shown, in the order logout, login, dir, data, register; for
	 * example, a map with both dir and data keys is shown as a dir row. With none of these keys,
	 * isNullEntry runs.
	 */
	public void handleEntryType(EntryTypeHandler entryTypeHandler,
			Map<String, Entry> item) {
		Entry dirEntry = item.get("dir");
		Entry dataEntry = item.get("data");
		Entry loginEntry = item.get("login");
		Entry logoutEntry = item.get("logout");
		Entry registerEntry = item.get("register");
		if (logoutEntry != null) {
			entryTypeHandler.isLogoutEntry(logoutEntry);
		} else if (loginEntry != null) {
			entryTypeHandler.isLoginEntry(loginEntry);
		} else if (dirEntry != null) {
			entryTypeHandler.isDirEntry(dirEntry);
		} else if (dataEntry != null) {
			entryTypeHandler.isDataEntry(dataEntry);
		} else if (registerEntry != null) {
			entryTypeHandler.isRegisterEntry(registerEntry);
		} else {
			entryTypeHandler.isNullEntry();
		}
	}

	/**
	 * Exactly one of these callbacks is invoked per handleEntryType call.
	 */
	public interface EntryTypeHandler {

		public void isLoginEntry(Entry loginEntry);

		public void isLogoutEntry(Entry logoutEntry);

		public void isDirEntry(Entry dirEntry);

		public void isDataEntry(Entry dataEntry);

		public void isNullEntry();

		public void isRegisterEntry(Entry dataEntry);

	}

	private class ViewHolder {
		public View layout;

		public TextView tvTitle;
		public TextView tvAbstract;
		public TextView tvAbstract2;
		public ImageView ivCover;
		public ImageView ivState;

	}

	/**
	 * 获取图书封面地址，缺失时返回空字符串
	 */
	private String getCoverUrl(Entry item) {
		String url = null;
		if (item.getBookcover() != null && item.getBookcover().getLinkhref() != null) {
			url = item.getBookcover().getLinkhref();
		} else {
			Log.e(TAG, "error! book cover url is null!");
			url = "";
		}
		return url;
	}

	/**
	 * 获取图书下载地址，缺失时返回空字符串
	 */
	private String getBookUrl(Entry item) {
		String url = null;
		if (item.getLink() != null && item.getLink().getLinkhref() != null) {
			url = item.getLink().getLinkhref();
		} else {
			Log.e(TAG, "error! book url is null!");
			url = "";
		}
		return url;
	}

	/**
	 * 添加到书架监听器
	 */
	public void setAddToBookShelfListener(
			BtnAddToBookShelfListener addToBookShelfListener) {
		this.addToBookShelfListener = addToBookShelfListener;
	}

}
