/*
 * Feeds a list view with per-page note summaries, one row per map. Each row shows an optional page
 * thumbnail, a heading built from a page type code and a page number, and a count of each kind of
 * mark on that page. Rows reuse recycled views through a ListItemView holder stored as the view's
 * tag. Text colours and the thumbnail background follow the day or night mode set by setReadMode.
 */
package com.elnoren.reader.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.reader.R;

import java.util.List;
import java.util.Map;

/**
 * 书籍笔记列表适配器
 * 
 */
public class BookNoteAdapter extends BaseAdapter {
	private Context m_context;
	private LayoutInflater m_listContainer; // 视图容器
	/**
	 * getView reads each map by these keys: pageNum (String), pageType (Integer), bitmap (Bitmap),
	 * and lines, liberalLs, highLts, notes and links (lists of maps). The caller's list is held by
	 * reference.
	 */
	private List<Map<String, Object>> m_listItems; // 笔记列表集合
	private int layoutResId;

	/**
	 * Overwritten by every getView call with the lists of the row being bound; they carry nothing
	 * from one row to the next.
	 */
	private List<Map<String, Object>> m_listLines;
	private List<Map<String, Object>> m_listLiberalLs;
	private List<Map<String, Object>> m_listHighLts;
	private List<Map<String, Object>> m_listNotes;
	private List<Map<String, Object>> m_listLinks;

	// 0: day mode, 1: night mode
	private int mReadMode = 0;

	public BookNoteAdapter(Context context, List<Map<String, Object>> listnote, int layoutId) {
		m_context = context;
		m_listItems = listnote;
		m_listContainer = LayoutInflater.from(context);
		layoutResId = layoutId;
	}

	public int getCount() {
		return m_listItems.size();
	}

	public Object getItem(int position) {
		return m_listItems.get(position);
	}

	/**
	 * Always 0, so item ids do not tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Override
	 * getView
	 * to specify what each list item should look like. Return a
	 * View object.
	 * 
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final int selectedId = position;
		// 自定义视图
		ListItemView listItemView = null;
		// Inflates a new row and caches its child views in a holder only when there is no recycled
		// view; otherwise it takes the holder from the tag.
		if (convertView == null) {
			listItemView = new ListItemView();
			// 获取list_item布局文件的视图
			convertView = m_listContainer.inflate(layoutResId, null);
			// 获取控件对象
			listItemView.ivPostilThumbnail = (ImageView) convertView.findViewById(R.id.note_iv_thumbnail);
			listItemView.tvPageNum = (TextView) convertView.findViewById(R.id.note_tv_pageNum);
			listItemView.tvNoteTypes = (TextView) convertView.findViewById(R.id.note_tv_noteTypes);
			convertView.setTag(listItemView);
		}  else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// Colours are set on every bind because a recycled view may still carry the other mode's
		// colours.
		if (mReadMode == 1) {
			int txtColor = m_context.getResources().getColor(R.color.night_mode_text_color);
			listItemView.tvPageNum.setTextColor(txtColor);
			listItemView.tvNoteTypes.setTextColor(txtColor);
			listItemView.ivPostilThumbnail.setBackgroundResource(R.drawable.book_widget_cover_bg_night);
		} else {
			int txtColor = m_context.getResources().getColor(R.color.read_set_text_color);
			listItemView.tvPageNum.setTextColor(txtColor);
			listItemView.tvNoteTypes.setTextColor(txtColor);
			listItemView.ivPostilThumbnail.setBackgroundResource(R.drawable.book_widget_cover_bg);
		}

		String strPageNum = (String) m_listItems.get(selectedId).get("pageNum");
		int nPageType = (Integer) m_listItems.get(selectedId).get("pageType");
		String strPageType = "";
		switch (nPageType) {
		case 1:
			strPageType = "封面页";
			break;
		case 2:
			strPageType = "书名页";
			break;
		case 3:
			strPageType = "版权页";
			break;
		case 4:
			strPageType = "前言页";
			break;
		case 5:
			strPageType = "目录页";
			break;
		case 6:
			strPageType = "正文页";
			break;
		case 7:
			strPageType = "插页";
			break;
		case 8:
			strPageType = "附录页";
			break;
		case 9:
			strPageType = "封底页";
			break;
		}

		// Example: pageType 6 with pageNum "12" gives "正文页第12页：". When pageNum is null the text is
		// not set, and the view keeps what it showed before.
		if (strPageNum != null) {
			listItemView.tvPageNum.setText(new StringBuilder(strPageType).append("第").append(strPageNum).append("页：").toString());
		}

		Map<String, Object> pageNote = m_listItems.get(selectedId);
		m_listLines = (List<Map<String, Object>>) pageNote.get("lines");
		m_listLiberalLs = (List<Map<String, Object>>) pageNote.get("liberalLs");
		m_listHighLts = (List<Map<String, Object>>) pageNote.get("highLts");
		m_listNotes = (List<Map<String, Object>>) pageNote.get("notes");
		m_listLinks = (List<Map<String, Object>>) pageNote.get("links");

		Bitmap bmp = (Bitmap) pageNote.get("bitmap");
		if (bmp != null) {
			listItemView.ivPostilThumbnail.setVisibility(View.VISIBLE);
			listItemView.ivPostilThumbnail.setImageBitmap(bmp);
		}else {
			// GONE rather than INVISIBLE, so a row without a bitmap collapses the thumbnail's
			// space.
			listItemView.ivPostilThumbnail.setVisibility(View.GONE);
		}

		// A count is appended only for a non-empty list, in this order: lines, free lines,
		// highlight lines, hyperlinks, annotations. For example, 3 lines and 1 annotation give
		// "直线（3）  批注（1）".
		String strNoteTypes = "";
		if (m_listLines != null && m_listLines.size() > 0) {
			String strLines = String.format("直线（%d）  ", m_listLines.size());
			strNoteTypes += strLines;
		}
		if (m_listLiberalLs != null && m_listLiberalLs.size() > 0) {
			String strLiberalLs = String.format("自由线（%d）  ", m_listLiberalLs.size());
			strNoteTypes += strLiberalLs;
		}
		if (m_listHighLts != null && m_listHighLts.size() > 0) {
			String strHighLts = String.format("高亮线（%d）  ", m_listHighLts.size());
			strNoteTypes += strHighLts;
		}
		if (m_listLinks != null && m_listLinks.size() > 0) {
			String strNotes = String.format("超链接（%d）", m_listLinks.size());
			strNoteTypes += strNotes;
		}
		if (m_listNotes != null && m_listNotes.size() > 0) {
			String strNotes = String.format("批注（%d）", m_listNotes.size());
			strNoteTypes += strNotes;
		}
		listItemView.tvNoteTypes.setText(strNoteTypes);

		return convertView;
	}

	/**
	 * Only read in getView, so the new mode shows on rows bound after the list is refreshed.
	 */
	public void setReadMode(int readMode) {
		this.mReadMode = readMode;
	}

	/**
	 * Holder for one row's child views, kept in the row's tag so they are looked up once per
	 * inflated view.
	 */
	public final class ListItemView {
		public ImageView ivPostilThumbnail;
		public TextView tvPageNum;
		public TextView tvNoteTypes;
	}
}
