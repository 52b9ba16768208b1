/*
 * Edits a note link as either a link to a page inside the book (type 3) or a web URL (type 0),
 * writing the result back into the NoteLink it was given. Before the dialog is created,
 * setPageInfo must supply page counts per page type and setNoteLink the link to edit, because
 * onCreate and onStart read them at once. The OK and Cancel listeners must also be set before
 * creation, since onCreate attaches whatever they hold then. setNoteLinkAttribute checks the form
 * and changes the link only when every check passes.
 */
package com.elnoren.reader.note;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.reader.R;
import com.elnoren.reader.util.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteLinkEditDialog extends Dialog{
	private RadioButton rbtnSwitchInnerLink;
	private RadioButton rbtnSwitchHttpLink;
	private EditText etPageNo;
	private EditText etHttpLink;
	private EditText etPageType;
	private Button btnNoteLinkEditOk;
	private Button btnNoteLinkEditCancle;
	/**
	 * Index 0 is blank so that each index equals a page type code from 1 to 9; index 6, the
	 * body-text page type, is the default held in pageType.
	 */
	private final static String[] pageTypes = {"", "封面页", "书名页", "版权页", "前言页", "目录页", "正文页", "插页", "附录页", "封底页"};
	/**
	 * Only type 6 is checked against the sPage to ePage range; every other type is checked against
	 * 1 up to its page count.
	 */
	private int pageType = 6;
	private Context context;
	private NoteLink noteLink;					//笔记链接对象
	private TextView page_range;
	private TextView page_info_range;
	/**
	 * Maps a page type code to that type's page count. For type 6 the value is also used as the
	 * last page number.
	 */
	private HashMap<Integer, Integer> mPageInfo;

	private int linkType;					//0为url,3为内部链接
	private PopupWindow pageTypesPopup;
	private int sPage;
	private int ePage;
	private int mStartPage;
	private TextWatcherDlg pageNoWatcher;
	
	public NoteLinkEditDialog(Context context) {
		super(context);
	}

	public NoteLinkEditDialog(Context context,int theme) {
		super(context, theme);
		this.context = context;
	}
	
	/**
	 * injectViews must run before the listeners are attached, because those calls use the view
	 * fields it fills.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_note_edit_link);
		
		injectViews();	
		rbtnSwitchHttpLink.setOnCheckedChangeListener(onHttpLinkRbtnCheckedListener);
		rbtnSwitchInnerLink.setOnCheckedChangeListener(onInnerLinkRbtnCheckedListener);
		btnNoteLinkEditCancle.setOnClickListener(noteLinkEditCancelOnClickListener);
		btnNoteLinkEditOk.setOnClickListener(noteLinkEditOkOnClickListener);
		// If this changes the check state, the inner-link listener runs setInnerLinkSelected,
		// which sets linkType to 3 and installs the page-number watcher. That path reads
		// mPageInfo, so setPageInfo must already have been called.
		rbtnSwitchInnerLink.setChecked(true);
		etPageType.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showPageTypesPopup(v);
			}
		});
	}
	
	/**
	 * Runs on every show, so the views are refreshed from the current noteLink each time.
	 */
	protected void onStart() {
		super.onStart();
		getNoteLinkAttribute();
	}
	
	protected void showPageTypesPopup(View v) {
		// A new popup is built only when none is on screen, and the list is rebuilt from mPageInfo
		// on each build.
		if (pageTypesPopup == null || !pageTypesPopup.isShowing()) {
			View view = LayoutInflater.from(context).inflate(R.layout.book_note_link_pagetypes_popup, null);
			final ListView lvPageTypes = (ListView) view.findViewById(R.id.lvNoteLinkPageTypes);
			SimpleAdapter adapter = new SimpleAdapter(context, getData(), R.layout.book_note_link_edit_pagetype_item, new String[] {"pageType"}, new int[]{R.id.tvText});
			lvPageTypes.setAdapter(adapter);
			lvPageTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) lvPageTypes.getAdapter().getItem(position);
					etPageType.setText((String)item.get("pageType"));
					// The item's integer code becomes the page type. Only the body type shows the
					// range labels, because it is the only type checked against a start and end
					// page.
					pageType = (Integer) item.get("pageTypeI");
					if(pageType != 6){
						page_range.setVisibility(View.GONE);
						page_info_range.setVisibility(View.GONE);
					}else{
						page_info_range.setVisibility(View.VISIBLE);			
						page_range.setVisibility(View.VISIBLE);
					}
					pageTypesPopup.dismiss();
				}
			});
			pageTypesPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ColorDrawable dw = new ColorDrawable(686869);
			pageTypesPopup.setBackgroundDrawable(dw );
			pageTypesPopup.setFocusable(true);
			pageTypesPopup.setOutsideTouchable(false);
			pageTypesPopup.showAsDropDown(v);
		}
	}
	
	/**
	 * Lists the types from 1 to 9 whose count is above zero, leaving out type 7. For example,
	 * {1:1, 6:300, 7:4} gives entries for types 1 and 6 only. The list is empty when no page info
	 * has been set.
	 */
	private List<Map<String, Object>> getData(){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if(mPageInfo != null){
			for (int i = 1; i < pageTypes.length; i++) {
				if (mPageInfo.get(i) != null && mPageInfo.get(i) > 0 && i != 7) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("pageType", pageTypes[i]);
					item.put("pageTypeI", i);
					list.add(item);
				}
			}
			return list;
		}else{
		return list;
		}
	}

	private void injectViews(){
		rbtnSwitchInnerLink = (RadioButton) findViewById(R.id.rbtnInnerLink);
		rbtnSwitchHttpLink = (RadioButton) findViewById(R.id.rbtnHttpLink);
		btnNoteLinkEditOk = (Button) findViewById(R.id.btnNoteLinkEditOK);
		btnNoteLinkEditCancle = (Button) findViewById(R.id.btnNoteLinkEditCancle);
		etPageNo = (EditText) findViewById(R.id.etPageNo);
		etPageType = (EditText) findViewById(R.id.etPageType);
		etHttpLink = (EditText) findViewById(R.id.etHttpLink);
		page_range = (TextView) findViewById(R.id.page_range);
		page_info_range = (TextView) findViewById(R.id.page_info_range);
	}
	
	/**
	 * Each listener acts only on a check. The unchecked callback, fired when the other setter
	 * clears this button, is ignored.
	 */
	private CompoundButton.OnCheckedChangeListener onInnerLinkRbtnCheckedListener = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				setInnerLinkSelected();
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener onHttpLinkRbtnCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				setHttpLinkSelected();
			}
		}
	};
	
	/**
	 * Takes effect only if called before onCreate, which hands the current value to the button.
	 */
	public void setNoteLinkEditOkOnClickListener(View.OnClickListener listener){
		this.noteLinkEditOkOnClickListener = listener;
	}
	public void setNoteLinkEditCancelOnClickListener(View.OnClickListener listener){
		this.noteLinkEditCancelOnClickListener = listener;
	}
	
	View.OnClickListener noteLinkEditCancelOnClickListener;
	View.OnClickListener noteLinkEditOkOnClickListener;
	View.OnClickListener okNoBtnsOnClickListener;
	
	/**
	 * Greys out and disables the page fields and sets linkType to 0, the URL code that
	 * getNoteLinkAttribute also reads.
	 */
	private void setHttpLinkSelected(){
		int disableColor = Color.rgb(179, 179, 179);
		rbtnSwitchInnerLink.setChecked(false);
		rbtnSwitchInnerLink.setTextColor(disableColor);
		etPageType.setTextColor(disableColor);
		etPageNo.setTextColor(disableColor);
		rbtnSwitchHttpLink.setTextColor(Color.BLACK);
		etHttpLink.setTextColor(Color.BLACK);
		etHttpLink.setEnabled(true);
		etPageType.setEnabled(false);
		etPageNo.setEnabled(false);
		linkType = 0;
	}
	
	private void setInnerLinkSelected(){
		// The lower bound is reset from the start page given to setPageInfo on every call.
		sPage = mStartPage;
		if (pageNoWatcher != null) {
			etPageNo.removeTextChangedListener(pageNoWatcher);
		}
		// End page is the type's last page number: start 5 with last page 304 gives 5-304.
		ePage = mPageInfo.get(pageType);
		// The page field is prefilled only when the start page is above 1; otherwise its text is
		// left as it was.
		if (sPage > 1) {
			etPageNo.setText("" + sPage);
		}
		page_range.setText(sPage + "-" + ePage);
		// The watcher copies sPage and ePage now, so later changes to these fields do not move its
		// bounds. Each call replaces the previous watcher on the field.
		pageNoWatcher = new TextWatcherDlg(sPage, ePage);
		etPageNo.addTextChangedListener(pageNoWatcher);

		int disableColor = Color.rgb(179, 179, 179);	
		rbtnSwitchHttpLink.setChecked(false);
		rbtnSwitchHttpLink.setTextColor(disableColor);
		etHttpLink.setTextColor(disableColor);
		rbtnSwitchInnerLink.setTextColor(Color.BLACK);
		etPageType.setTextColor(Color.BLACK);
		etPageNo.setTextColor(Color.BLACK);
		etHttpLink.setEnabled(false);
		etPageType.setEnabled(true);
		etPageNo.setEnabled(true);
		linkType = 3;
	}
	
	//获取新建的笔记链接对象
	public NoteLink getNoteLink(){
		return noteLink;
	}
	
	//设置要新建的笔记链接对象
	public void setNoteLink(NoteLink noteLink){
		this.noteLink = noteLink;
	}
	
	//获取noteLink的属性
 	public void getNoteLinkAttribute(){
		if(noteLink != null){
			if(noteLink.getmType() == 3){
				setInnerLinkSelected();
				if(noteLink.getmPageType() > 0){
					pageType = noteLink.getmPageType();
					etPageType.setText(pageTypes[pageType]);
					etPageNo.setText(String.valueOf(noteLink.getmPageNum()));
				}
			}else if(noteLink.getmType() == 0){
				setHttpLinkSelected();
				etHttpLink.setText(noteLink.getmURL());
			}
		}
	}
 	
	//设置noteLink的属性
 	public boolean setNoteLinkAttribute(){
 		// The checks run in order: not empty, a positive integer, then within range. The first
 		// failure shows a toast and returns false without touching noteLink. With no noteLink set,
 		// it returns false and shows nothing.
 		boolean isSuccess = false;
		if(noteLink != null){
			if(linkType == 3){
				String pageNo = etPageNo.getText().toString();
				if(pageNo == null || pageNo.equals("")){
					Toast.makeText(context, context.getString(R.string.note_pageno_not_null), Toast.LENGTH_SHORT).show();
					return isSuccess;
				}
				
				if(!checkPositiveInteger(pageNo)){
					Toast.makeText(context, context.getString(R.string.note_pageno_positive_integer), Toast.LENGTH_SHORT).show();
					return isSuccess;
				}
				
				int pageNum = NumberUtil.string2int(pageNo);
				// For the body type with range 5-304, 5 and 304 are accepted and 4 is rejected.
				if (pageType == 6) {
					if (!checkStartPage(pageNum)) {
						Toast.makeText(context, context.getString(R.string.note_page_range_error, sPage, ePage),Toast.LENGTH_SHORT).show();
						return isSuccess;
					}
				} else {
					// A nonzero result is the type's page count, and it is shown in the error
					// message.
					int pages = checkPageNum(pageType, pageNum);
					if (pages != 0) {
						Toast.makeText(
								context,
								context.getString(R.string.note_pageno_range_error,pageTypes[pageType], pages),
								Toast.LENGTH_SHORT).show();
						return isSuccess;
					}
				}
				
				noteLink.setmType(linkType);
				noteLink.setmPageType(pageType);
				noteLink.setmPageNum(pageNum);
			}else if(linkType == 0){
				String httpUrl = etHttpLink.getText().toString();
				if(httpUrl == null || httpUrl.equals("")){
					Toast.makeText(context, context.getString(R.string.note_url_not_null), Toast.LENGTH_SHORT).show();
					return isSuccess;
				}else{
					if(!httpUrl.startsWith("http://")){
						Toast.makeText(context, context.getString(R.string.note_url_format_error), Toast.LENGTH_SHORT).show();
						return isSuccess;
					}
				}
				noteLink.setmType(linkType);
				noteLink.setmURL(httpUrl);
			}else{
				return isSuccess;
			}
			isSuccess = true;
		}
		return isSuccess;
	}
 	
 	/**
 	 * Returns 0 when the page is valid. Otherwise it returns the type's page count; for example, a
 	 * count of 12 with page 13 returns 12.
 	 */
 	private int checkPageNum(int pageType, int pageNum){
 		int pages = mPageInfo.get(pageType);
 		if(pageNum <= 0 || pageNum > pages){
 			return pages;
 		}else{
 			return 0;
 		} 		
 	}
 	
 	private boolean checkStartPage(int pageNum){
 		boolean result;
 		if (pageNum >= sPage && pageNum <= ePage) {
 			result = true;
 		} else {
 			result = false;
 		} 	
 		return result; 		
 	}
 	
 	/**
 	 * Rejects empty text, signs, spaces and leading zeros: "5" and "120" match, while "05" and
 	 * "-3" do not.
 	 */
 	private boolean checkPositiveInteger(String str){
 		//正整数判断
 		Pattern pattern = Pattern.compile("^[1-9]\\d*$");
 		Matcher isNum = pattern.matcher(str);
 		return isNum.matches();
 	}
 	 	

 	/**
 	 * Keeps a reference to the map rather than a copy, so later changes to it show up in the popup
 	 * and the checks.
 	 */
 	public void setPageInfo(HashMap<Integer, Integer> pageInfo, int startPage){
 		mPageInfo = pageInfo;
 		mStartPage = startPage;
 	}
 	
 	/**
 	 * Its bounds are fixed when it is constructed, but it reads the dialog's pageType at every
 	 * edit. As a result, it only enforces the range while the body type is selected.
 	 */
 	class TextWatcherDlg implements TextWatcher{
 		private int editStart;
 		private int editEnd;
 		private int sPage;
 		private int ePage;
 		public TextWatcherDlg(int spage, int epage) {
 			this.sPage = spage;
 			this.ePage = epage;
 		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		public void afterTextChanged(Editable s) {		
			if(s != null){
				editStart = etPageNo.getSelectionStart();
				editEnd = etPageNo.getSelectionEnd();		
				String tempValue = s.toString().trim();
				if (tempValue != null && tempValue.length() > 0) {
					int pageNo = Integer.parseInt(tempValue);
					// Removes the character just before the cursor together with any selected
					// text. With range 5-304, typing 5 after "30" gives "305", and deleting from 2
					// to 3 leaves "30".
					if (pageType == 6 && (pageNo > ePage || pageNo < sPage)) {
						s.delete(editStart - 1, editEnd);
						int tempSelection = editStart;
						etPageNo.setText(s);
						etPageNo.setSelection(tempSelection);
						Toast.makeText(context,
								context.getString(R.string.input_page_no_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}	
 	}
}
