/*
 * Builds the reader's note-management popup: a list of the reader's own notes, or of notes shared
 * by other users, with buttons to clear, refresh, switch between the two views and toggle note
 * display. Notes come from two parsers. For book types 2, 51 and 100, the old-style page notes and
 * the text highlights are each sorted, then merged by page into one list; other books show only
 * the old-style page notes. After each refresh a background thread draws a 77x103 thumbnail for
 * every entry, stores it in the entry's map, and pings NoteListHandler so the adapter redraws.
 * User actions leave the class as numbered messages on noteHandler or as a Message to the action
 * listener.
 */
package com.elnoren.reader.note;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnoren.reader.QuickAction;
import com.elnoren.reader.R;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.document.HighLightInfo;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserPdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class NoteListPopupWindow{

	private Context context;
	
	private View noteListPopupView;				// 笔记与批注管理界面
	
	private ListView lvUsers;					// 注册用户列表
	private Button btnClearAll;					// 清空按钮
	private Button btnRefresh;					// 刷新按钮
	private Button btnSwitchOthers;				// 选择他人共享笔记与批注
	private Button btnSwitchMine;				// 选择自己的共享笔记与批注
	private Button mBtnViewHideNote;            // 显示隐藏笔记
	private CheckBox cbShareMyNote;				// 把自己的笔记与批注共享
	private PopupWindow mNotePopupWindow;
	private TextView tvShareMyNote;            // 把自己的笔记共享的内容
	private TextView mTvListTitle;				// 笔记与批注管理界面标题
	private TextView mTvShareTitle;				// 共享自己笔记的文字
	private LinearLayout mLayoutListWinBack;
	/**
	 * Created lazily on the first showNoteList call and reused after that; item clicks dismiss it,
	 * so notes can only be clicked after the popup has been shown once.
	 */
	private QuickAction mQANoteList;
	
	/**
	 * Stays null until setPdfNoteXmlParser is called; refreshPdfNoteList does nothing while it is
	 * null.
	 */
	private NoteXmlParserPdf mPdfNoteXmlParser;
	private NoteXmlParser mNoteXmlParser;

	private PdfNoteView mPdfNoteView;

	/**
	 * The merged list for book types 2, 51 and 100; it is rebuilt on each refresh and set to null
	 * by clearNoteList.
	 */
	private List<Map<String, Object>> pdfNoteList;
	/**
	 * Old-style page notes, sorted by page type then page number; for merged book types it is also
	 * the left input of noteCombine.
	 */
	private List<Map<String, Object>> noteList;
	private ListView lvNotes;
	
	/**
	 * The two adapters share their list instances with noteList and pdfNoteList, which is why
	 * lists are cleared before being dropped.
	 */
	private BookNoteAdapter mBNAdapter;
	private BookNoteTxtAdapter mPdfNoteAdapter;

	
	private SharedUsersAdapter userAdapter;

	/**
	 * Outgoing requests, by what code: 0 share toggle (arg1 1 or 0), 1 jump to a note (arg1
	 * pageType, arg2 pageNum), 2 load a user's shared notes, 3 switch back to own notes, 4 refresh
	 * a user's notes (obj user name).
	 */
	private Handler noteHandler;
	/**
	 * Created in the constructor, so it handles messages on the constructing thread's looper; the
	 * bitmap thread uses it to ask for adapter refreshes.
	 */
	private NoteListHandler noteListHandler;

	private ArrayList<String> userList;			// 注册用户列表
	/**
	 * 0 shows the reader's own notes, 1 shows another user's shared notes; it selects which switch
	 * button looks pressed.
	 */
	private int mNoteListType;
	private String loginUserName;              //登录的用户名
	/**
	 * Set when a row in the user list is clicked and kept across popup openings, so switching back
	 * to others' notes reloads the same user.
	 */
	private String nowUserName;				   // 现在显示的注册用户名
	
	/**
	 * Values 2, 51 and 100 select the merged list, its adapter and its delete path everywhere in
	 * this class.
	 */
	private int bookType;
	
	private boolean viewOldNoteFlag=false;
	private int mReadMode=0;     //0 日间模式   1 夜间模式
	private boolean mViewNote=true;  // 是否显示笔记
	private ReaderViewActionListener actionListener;
	
	/**
	 * initViews must run first because every listener below is attached to the views it looks up.
	 * The list starts in own-notes mode with an empty shared-user list.
	 */
	public NoteListPopupWindow(Context ctx, Handler noteHandler,NoteXmlParser noteXmlParser) {
		this.context = ctx;
		this.noteHandler = noteHandler;
		this.mNoteXmlParser = noteXmlParser;
		this.mNoteListType = 0;  // 0 显示我的笔记
		initViews();
		noteListHandler = new NoteListHandler();
		lvNotes.setOnItemClickListener(new NoteListViewItemListener());
		lvNotes.setOnItemLongClickListener(new NoteListViewItemLongListener());
		setBtnOnClickListener();
		cbShareMyNote.setOnCheckedChangeListener(cbListener);	
		userList = new ArrayList<String>();
		userAdapter = new SharedUsersAdapter(ctx, R.layout.note_user_list_item, userList);
		lvUsers.setAdapter(userAdapter);
		lvUsers.setOnItemClickListener(new UserListOnItemClickListener());
	}
	
	/**
	 * Toggles mViewNote and sets the button label to the opposite action. It sends a Message with
	 * what 1 and arg1 0 to hide or 1 to show, so setReaderViewActionListener must be called before
	 * the first click.
	 */
	private View.OnClickListener mViewHideNoteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mViewNote){
				mViewNote=false;
				mBtnViewHideNote.setText(R.string.view_note);
				Message msg=new Message();
				msg.what=1;
				msg.arg1=0;
				actionListener.onNotifyMessage(msg);
			}else{
				mViewNote=true;
				mBtnViewHideNote.setText(R.string.hide_note);
				Message msg=new Message();
				msg.what=1;
				msg.arg1=1;
				actionListener.onNotifyMessage(msg);
			}
		}
	};
	
	/**
	 * Every checked-state change becomes message 0, with arg1 1 for shared and 0 for not shared.
	 * This includes changes made by setNoteShared.
	 */
	private CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				noteHandler.obtainMessage(0, 1, 0).sendToTarget();
				
			}
			else{
				noteHandler.obtainMessage(0, 0, 0).sendToTarget();
			}
		}
	};
	
	/**
	 * Wires the four buttons. The two switch buttons also change visibility and backgrounds so
	 * that only the controls relevant to the chosen view remain.
	 */
	private void setBtnOnClickListener() {
		btnClearAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The confirmation opens only when some list has entries. Position -1 tells
				// deleteNoteList to remove everything.
				if((noteList!=null && noteList.size()>0) || (pdfNoteList!=null && pdfNoteList.size()>0)){
					Dialog alertDlg = createAlertDlg(context.getString(R.string.note_sure_to_delete_all), -1);
					alertDlg.show();
				}
			}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks for the currently selected user's shared notes again; nowUserName may still
				// be null here if no user has been picked.
				noteHandler.obtainMessage(4,nowUserName).sendToTarget();
			}
		});
		btnSwitchMine.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mNoteListType = 0;
				lvUsers.setVisibility(View.GONE);
				btnRefresh.setVisibility(View.GONE);
				btnClearAll.setVisibility(View.VISIBLE);
				// The share checkbox is offered only to a logged-in user: the name must be
				// non-empty and not equal to "unRegister", ignoring case.
				if(loginUserName!=null&&loginUserName.length()>0&&!loginUserName.equalsIgnoreCase("unRegister")){
					showShareMyNoteButton(View.VISIBLE);
				}else{
					showShareMyNoteButton(View.GONE);
				}
				if(mReadMode==1){
					btnSwitchOthers.setBackgroundResource(R.drawable.btn_right_normal_night);
					btnSwitchMine.setBackgroundResource(R.drawable.btn_left_press_night);
				}else{
					btnSwitchOthers.setBackgroundResource(R.drawable.btn_right_normal);
					btnSwitchMine.setBackgroundResource(R.drawable.btn_left_press);
				}
				// Message 3 carries no data; this class does not reload its own list here.
				noteHandler.obtainMessage(3).sendToTarget();
			}
		});
		btnSwitchOthers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Entering others' mode hides clear-all and the share option, shows the user list
				// and refresh, and empties the current list right away.
				mNoteListType = 1;
				lvUsers.setVisibility(View.VISIBLE);
				btnRefresh.setVisibility(View.VISIBLE);
				btnClearAll.setVisibility(View.GONE);
				showShareMyNoteButton(View.GONE);
				if(mReadMode==1){
					btnSwitchMine.setBackgroundResource(R.drawable.btn_left_normal_night);
					btnSwitchOthers.setBackgroundResource(R.drawable.btn_right_press_night);
				}else{
					btnSwitchMine.setBackgroundResource(R.drawable.btn_left_normal);
					btnSwitchOthers.setBackgroundResource(R.drawable.btn_right_press);
				}
				clearNoteList();
				// If a user was picked earlier, that user's notes are requested again and the row
				// highlight is restored for the rows on screen.
				if(nowUserName!=null){
					noteHandler.obtainMessage(2,nowUserName).sendToTarget();
					setUsersListViewItemBg();
				}else{
					if(bookType==2 || bookType==51 || bookType==100){
						if(noteList!=null){
						   noteList.clear();
						}
						if(pdfNoteList!=null){
							pdfNoteList.clear();
						}
					}else{
						if(noteList!=null){
						   noteList.clear();
						}
					}
					// clearNoteList has already emptied the list objects the adapters still hold,
					// so this notify shows an empty list until a user is chosen.
					noteListHandler.obtainMessage(NoteListHandler.REFRESH_NOTELIST).sendToTarget();
				}
			}
		});
		mBtnViewHideNote.setOnClickListener(mViewHideNoteClickListener);
	}
	
	
	/**
	 * Repaints only the visible rows. Child index i maps to userList position
	 * getFirstVisiblePosition()+i; the row matching nowUserName gets the selected color and all
	 * others the unselected one.
	 */
	private void setUsersListViewItemBg(){
		for(int i=0;i<lvUsers.getChildCount();i++){
			if(userList.get(lvUsers.getFirstVisiblePosition()+i).equals(nowUserName)){
				if(mReadMode==1){
					lvUsers.getChildAt(i).setBackgroundColor(Color.rgb(71, 71, 71));
				}else{
					lvUsers.getChildAt(i).setBackgroundColor(Color.WHITE);
				}
			}else{
				if(mReadMode==1){
					lvUsers.getChildAt(i).setBackgroundColor(Color.argb(255, 51, 51, 51));
				}else{
					lvUsers.getChildAt(i).setBackgroundColor(Color.argb(255, 243, 243, 238));
				}
			}
		}
	}
	
	// 分享笔记与批注
	public void setNoteShared(boolean isShared){
		if(cbShareMyNote != null){
			// setChecked fires cbListener only when the state actually changes, so this can also
			// send message 0 to noteHandler.
			cbShareMyNote.setChecked(isShared);
		}
	}
	
	/**
	 * Inflates the popup layout once and looks up every child view. tvShareMyNote and
	 * mTvShareTitle refer to the same view.
	 */
	protected void initViews() {
		noteListPopupView=LayoutInflater.from(context).inflate(R.layout.book_note_list_popup, null);
		lvNotes=(ListView) noteListPopupView.findViewById(R.id.note_list_lv_list);
		lvUsers = (ListView) noteListPopupView.findViewById(R.id.note_list_lv_users);
		btnClearAll = (Button) noteListPopupView.findViewById(R.id.btn_delete_all_note);
		btnRefresh = (Button) noteListPopupView.findViewById(R.id.btn_note_refresh);
		btnSwitchOthers = (Button) noteListPopupView.findViewById(R.id.btnOthersNote);
		btnSwitchMine = (Button) noteListPopupView.findViewById(R.id.btnMyNote);
		cbShareMyNote = (CheckBox) noteListPopupView.findViewById(R.id.cbShareMyNote);  // 把自己的笔记与批注共享
		tvShareMyNote=(TextView) noteListPopupView.findViewById(R.id.tvShareMyNote);
		mTvListTitle=(TextView) noteListPopupView.findViewById(R.id.note_list_tv_title);
		mTvShareTitle=(TextView) noteListPopupView.findViewById(R.id.tvShareMyNote);
		mLayoutListWinBack=(LinearLayout) noteListPopupView.findViewById(R.id.note_list_ll_list);
		mBtnViewHideNote=(Button)noteListPopupView.findViewById(R.id.btn_view_hide_note);
	}
	
	/**
	 * The anchor v is used only when the QuickAction is first built; later calls reuse that first
	 * anchor.
	 */
	public void showNoteList(View v){
		if(mQANoteList==null){
			mQANoteList=new QuickAction(v, noteListPopupView);
			mQANoteList.setMode(1);
			mQANoteList.setOffsetY(20);
			// Closing the popup stops the thumbnail thread after the entry it is drawing.
			mQANoteList.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					if(noteBitmapThread != null){
						noteBitmapThread.finish();
					}
				}
			});
		}

		// The list is rebuilt from the parsers every time the popup opens, so edits made while it
		// was closed appear.
		refreshNoteList();
		// In others' mode with no user picked, the list just loaded is discarded so the popup
		// opens empty.
		if(mNoteListType == 1 && (nowUserName==null || nowUserName.length()<=0)){
			if(noteBitmapThread != null){
				noteBitmapThread.finish();
			}
			clearNoteList();
		}
		userAdapter.setReadMode(mReadMode);
		adjustViews();
		mQANoteList.setReadMode(mReadMode);
		mQANoteList.show();
	}
	
	/**
	 * Brings the label and all colors in line with mViewNote, mReadMode and mNoteListType. It runs
	 * on every show, so a setReadMode call takes effect the next time the popup opens.
	 */
	private void adjustViews(){
		if(mViewNote){
			mBtnViewHideNote.setText(R.string.hide_note);
		}else{
			mBtnViewHideNote.setText(R.string.view_note);
		}
		if(mReadMode==1){
			int txtColor=context.getResources().getColor(R.color.night_mode_text_color);
			mTvListTitle.setTextColor(txtColor);
			mTvShareTitle.setTextColor(txtColor);
			lvUsers.setBackgroundResource(R.drawable.shape_bg_listview_night);
			mLayoutListWinBack.setBackgroundResource(R.drawable.epub_lum_back_nightmode);
			btnClearAll.setTextColor(txtColor);
			btnClearAll.setBackgroundResource(R.drawable.popup_btn_night);
			btnRefresh.setTextColor(txtColor);
			btnRefresh.setBackgroundResource(R.drawable.popup_btn_night);
			btnSwitchMine.setTextColor(txtColor);
			btnSwitchOthers.setTextColor(txtColor);
			mBtnViewHideNote.setTextColor(txtColor);
			mBtnViewHideNote.setBackgroundResource(R.drawable.popup_btn_night);
			if(mNoteListType == 0){
				btnSwitchOthers.setBackgroundResource(R.drawable.btn_right_normal_night);
				btnSwitchMine.setBackgroundResource(R.drawable.btn_left_press_night);
			}else if(mNoteListType == 1){
				btnSwitchOthers.setBackgroundResource(R.drawable.btn_right_press_night);
				btnSwitchMine.setBackgroundResource(R.drawable.btn_left_normal_night);
			}
		}else{
			int txtColor=context.getResources().getColor(R.color.read_set_text_color);
			mTvListTitle.setTextColor(txtColor);
			mTvShareTitle.setTextColor(txtColor);
			lvUsers.setBackgroundResource(R.drawable.shape_bg_listview);
			mLayoutListWinBack.setBackgroundResource(R.drawable.epub_lum_back);
			btnClearAll.setTextColor(txtColor);
			btnClearAll.setBackgroundResource(R.drawable.popup_btn);
			btnRefresh.setTextColor(txtColor);
			btnRefresh.setBackgroundResource(R.drawable.popup_btn);
			btnSwitchMine.setTextColor(txtColor);
			btnSwitchOthers.setTextColor(txtColor);
			mBtnViewHideNote.setTextColor(txtColor);
			mBtnViewHideNote.setBackgroundResource(R.drawable.popup_btn);
			if(mNoteListType == 0){
				btnSwitchOthers.setBackgroundResource(R.drawable.btn_right_normal);
				btnSwitchMine.setBackgroundResource(R.drawable.btn_left_press);
			}else if(mNoteListType == 1){
				btnSwitchOthers.setBackgroundResource(R.drawable.btn_right_press);
				btnSwitchMine.setBackgroundResource(R.drawable.btn_left_normal);
			}
		}
	}
	
	//清空笔记列表
		private void clearNoteList(){
			// Clearing before nulling matters because the adapters keep references to these same
			// list objects; the clear is what empties the view on the next notify.
			if(noteList != null){
			      noteList.clear();
			      noteList = null;		      
			}
			if(pdfNoteList != null){
				pdfNoteList.clear();
				pdfNoteList = null;
			}
		}
		/**
		 * Book types 2, 51 and 100 take the merged path; every other value takes the old-note
		 * path.
		 */
		public void refreshNoteList(){
			if(bookType==51||bookType==2||bookType==100){
			    refreshPdfNoteList();
			}else{
				refreshOldNoteList();
			}
		}
		/**
		 * Only one thumbnail thread is meant to run at a time; each refresh stops the previous one
		 * before starting a new one.
		 */
		private NoteBitmapMakerThread noteBitmapThread;
		public void refreshPdfNoteList(){
			// Both parsers are needed for the merge; without either one the current list and
			// adapter are left as they are.
			if(mPdfNoteXmlParser==null||mNoteXmlParser==null){
				return ;
			}
			// The old thread is stopped before its lists are replaced. finish only ends the loop
			// after the current entry is drawn.
			if(noteBitmapThread != null){
				noteBitmapThread.finish();
			}
			if (noteList != null) {
				noteList.clear();
				noteList = null;
		    }
			if (pdfNoteList != null) {
				pdfNoteList.clear();
				pdfNoteList = null;
		    }
			noteList = new ArrayList<Map<String, Object>>();	
			NoteListItemComparator noteListItemComparator = new NoteListItemComparator();			
			// The old-note load here receives a null handler, unlike refreshOldNoteList, which
			// passes noteListHandler.
			mNoteXmlParser.getNoteList(noteList, null);
			Collections.sort(noteList, noteListItemComparator);
			
			// The parser's list is sorted in place. noteCombine requires both inputs to be in
			// ascending page order.
			List<Map<String, Object>> pdfnolist=mPdfNoteXmlParser.getNoteList();
			PdfNoteListItemComparator comparator=new PdfNoteListItemComparator();
			if(pdfnolist!=null){
				Collections.sort(pdfnolist, comparator);
			}
			// noteCombine tags entries in place and puts those same map objects into a new list,
			// so noteList and pdfNoteList can share maps.
			pdfNoteList=noteCombine(pdfnolist);
			// A new adapter is made on each refresh, so the adapter always wraps the current
			// pdfNoteList instance.
			mPdfNoteAdapter=new BookNoteTxtAdapter(context, pdfNoteList);
			mPdfNoteAdapter.setReadMode(mReadMode);
			lvNotes.setAdapter(mPdfNoteAdapter);
			// 更新UI界面
			noteListHandler.sendEmptyMessage(NoteListHandler.REFRESH_NOTELIST);
			
			// 接启线程为曲线和图形填充放大的图形
			noteBitmapThread = new NoteBitmapMakerThread(pdfNoteList, noteListHandler);
			// Thumbnails arrive one at a time; each finished entry triggers REFRESH_NOTELIST, so
			// rows fill in progressively.
			noteBitmapThread.start();
			 
		}
		
		/**
		 * Builds a new list, sorts it by page type then page number, and binds a new
		 * BookNoteAdapter before starting the thumbnail thread.
		 */
		public void refreshOldNoteList(){
			if(mNoteXmlParser==null) return;
			if(noteBitmapThread != null){
				noteBitmapThread.finish();
			}
			if (noteList != null) {
				noteList.clear();
				noteList = null;
		    }
			noteList = new ArrayList<Map<String, Object>>();
			NoteListItemComparator noteListItemComparator = new NoteListItemComparator();
			// This path passes noteListHandler to the parser.
			mNoteXmlParser.getNoteList(noteList, noteListHandler);
			Collections.sort(noteList, noteListItemComparator);
			mBNAdapter = new BookNoteAdapter(context, noteList, R.layout.book_note_list_item);
			mBNAdapter.setReadMode(mReadMode);
			lvNotes.setAdapter(mBNAdapter);
		
		    // 更新UI界面
		    noteListHandler.sendEmptyMessage(NoteListHandler.REFRESH_NOTELIST);
		
		    // 接启线程为曲线和图形填充放大的图形
		    noteBitmapThread = new NoteBitmapMakerThread(noteList, noteListHandler);
		    noteBitmapThread.start();	
				
		}
       
		/**
		 * Merges two page-sorted lists like the merge step of merge sort. When both heads are on
		 * the same page, the old note absorbs the highlight list t_HIGH and one entry is emitted.
		 * Highlight-only entries get haszoomimg false. txtNote marks entries that carry
		 * highlights. Example: old pages [3,7] and highlight pages [3,5] give 3 (merged, txtNote
		 * true), then 5 (highlight only), then 7 (old, txtNote false).
		 */
		public List<Map<String, Object>> noteCombine(List<Map<String, Object>> pdfnolist){
			List<Map<String,Object>> allNoteList=new ArrayList<Map<String, Object>>();
			int i=0,j=0;		
			// A null input yields an empty list; the other input is not used.
			if(noteList==null||pdfnolist==null){
				return allNoteList;
			}
			// Together these three branches cover every non-empty case; when both inputs are empty
			// the result is empty.
			if(noteList.size()==0&&pdfnolist.size()>0){
				for(Map<String, Object> note:pdfnolist){
					note.put("haszoomimg",false);
					note.put("txtNote", true);
					allNoteList.add(note);
				}
				
			}else if(noteList.size()>0&&pdfnolist.size()==0){
				for(Map<String, Object> note:noteList){
					note.put("txtNote", false);
					allNoteList.add(note);
				}
				
			}else if(noteList.size()>0&&pdfnolist.size()>0){
				// Runs until both lists are used up. After one side runs out, the last two
				// branches copy the rest of the other side.
				while(i<noteList.size()||j<pdfnolist.size()){
					Map<String, Object> oldnote=null,pdfnote=null;
					if(i<noteList.size()){
						oldnote=noteList.get(i);
					}
					if(j<pdfnolist.size()){
						pdfnote=pdfnolist.get(j);
					}

					if(oldnote!=null&&pdfnote!=null){
						int oldPageNo=Integer.parseInt(oldnote.get("pageNum").toString());
						int pdfPage=Integer.parseInt(pdfnote.get("pageNum").toString());
						// pageNum is parsed from its string form on both sides. A page with two
						// highlight entries takes only the first one's t_HIGH in the merge; the
						// second is emitted separately.
						if(oldPageNo==pdfPage){
							oldnote.put("t_HIGH", pdfnote.get("t_HIGH"));
							oldnote.put("txtNote", true);
							allNoteList.add(oldnote);
							i++;
							j++;
						}else if(oldPageNo > pdfPage){
							pdfnote.put("haszoomimg",false);
							pdfnote.put("txtNote", true);
							allNoteList.add(pdfnote);
							j++;
						}else{
							oldnote.put("txtNote", false);
							allNoteList.add(oldnote);
							i++;
						}
					}else if(oldnote==null&&pdfnote!=null){
						pdfnote.put("haszoomimg",false);
						pdfnote.put("txtNote", true);
						allNoteList.add(pdfnote);
						j++;
					}else if(oldnote!=null&&pdfnote==null){
						oldnote.put("txtNote", false);
						allNoteList.add(oldnote);
						i++;
					}

				}
			}		
			return allNoteList;
		}
		/**
		 * The branch must match the one used by refreshNoteList so that position indexes the list
		 * the adapter is currently showing.
		 */
		private void deleteNoteList(int position){
			if(bookType==51||bookType==2||bookType==100){
			    deletePdfNoteList(position);
			}else{
				deleteOldNoteList(position);
			}
		}
		// 删除笔记列表中的项
		private void deletePdfNoteList(int position){
			// -1 wipes both parsers, both lists and every highlight in PdfNoteView.
			if (position == -1) {
				mPdfNoteXmlParser.removeAll();
				mNoteXmlParser.removeAll();
				noteList.clear();
				pdfNoteList.clear();
				mPdfNoteAdapter.notifyDataSetChanged();
				if(mPdfNoteView!=null){
					mPdfNoteView.deleteAll();
				}
			} else {
				// Precondition: every row must carry a Boolean txtNote and a Boolean haszoomimg,
				// or the unboxing below fails.
				Map<String, Object> pageNode = pdfNoteList.get(position);
				// A row merged from both sources has txtNote true, so its highlights are removed
				// from the parser and the view one by one.
				if((Boolean)pageNode.get("txtNote")){     //删除文字笔记
					List<HighLightInfo> hlist=(List<HighLightInfo>) pageNode.get("t_HIGH");
					for(HighLightInfo hli:hlist){
						mPdfNoteXmlParser.remove(hli.mXmlParent, hli.mXmlSelf);
						if(mPdfNoteView!=null){
							mPdfNoteView.delete(hli);
						}
					}
				}
				// When the same row also has haszoomimg true, its old-style page entry is deleted
				// as well. pageNum must be a String and pageType an Integer here.
				if((Boolean)pageNode.get("haszoomimg")){   //删除放大的
					int pageNum = Integer.parseInt((String)pageNode.get("pageNum"));
					int pageType = (Integer)pageNode.get("pageType");
					mNoteXmlParser.removePage(String.valueOf(pageNum), String.valueOf(pageType));
				}
				// Only the displayed row is removed; noteList keeps its map until the next
				// refresh.
				pdfNoteList.remove(position);
				mPdfNoteAdapter.notifyDataSetChanged();
			}
		}
		
		private void deleteOldNoteList(int position){
			if (position == -1) {
				mNoteXmlParser.removeAll();
				noteList.clear();
				mBNAdapter.notifyDataSetChanged();
			} else {
				// Page notes are deleted by page number and page type together, both passed to the
				// parser as strings.
				int pageNum = Integer.parseInt((String)noteList.get(position).get("pageNum"));
				int pageType = (Integer)noteList.get(position).get("pageType");
				mNoteXmlParser.removePage(String.valueOf(pageNum), String.valueOf(pageType));
				noteList.remove(position);
				mBNAdapter.notifyDataSetChanged();
			}		
		}
		
		// 创建咨询对话框
	public Dialog createAlertDlg(String msg, final int position) {	
		// The confirm button calls deleteNoteList with the given position, where -1 means all; the
		// cancel button has no listener and only closes the dialog.
		return new AlertDialog.Builder(context).setTitle(R.string.note_alert)
				.setMessage(msg)
				.setPositiveButton(R.string.note_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteNoteList(position);
					}
				})
				.setNegativeButton(R.string.note_cancle, null).create();

	}
	
	// 刷新成员列表
	public void setUserList(String shareList) {
		// Expects a JSON array of objects, each with a "user_name" string. The list is cleared
		// only after the array parses; a JSONException is printed and the adapter is not notified.
		try {
			JSONArray jsonArray = new JSONArray(shareList);
			userList.clear();
	        for (int i = 0; i < jsonArray.length(); i++) {
				String userName = jsonArray.getJSONObject(i).getString("user_name");
				// The logged-in user is left out, compared ignoring case, so the reader never
				// appears in their own shared-user list.
				if(userName == null || userName.equalsIgnoreCase(loginUserName)){
					continue;
				}
				userList.add(userName);
			}
			userAdapter.notifyDataSetChanged();		
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	//选择注册用户时
    class UserListOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			
			// position indexes userList directly because this adapter was built over that same
			// list.
			nowUserName = userList.get(position);
			noteHandler.obtainMessage(2,nowUserName).sendToTarget();
			// Resets every visible row to the unselected color, then marks the clicked row: dark
			// grey shades in night mode (mReadMode 1), light ones otherwise.
			for(int i=0;i<parent.getChildCount();i++){
				if(mReadMode==1){
					parent.getChildAt(i).setBackgroundColor(Color.argb(255, 51, 51, 51));
				}else{
					parent.getChildAt(i).setBackgroundColor(Color.argb(255, 243, 243, 238));
				}
			}
			if(mReadMode==1){
				view.setBackgroundColor(Color.rgb(71, 71, 71));
			}else{
				view.setBackgroundColor(Color.WHITE);
			}
			
		}
    };
    
public NoteXmlParser getmNoteXmlParser() {
		return mNoteXmlParser;
	}

	public void setmNoteXmlParser(NoteXmlParser mNoteXmlParser) {
		this.mNoteXmlParser = mNoteXmlParser;
	}


	
	public NoteXmlParserPdf getPdfNoteXmlParser() {
		return mPdfNoteXmlParser;
	}
	public void setPdfNoteXmlParser(NoteXmlParserPdf mPdfNoteXmlParser) {
		this.mPdfNoteXmlParser = mPdfNoteXmlParser;
	}

    
    public void setBookType(int booktype){
    	this.bookType=booktype;
    }
	
	public View getNoteListView(){
		return noteListPopupView;
	}
	public void setPdfNoteView(PdfNoteView noteview){
		this.mPdfNoteView=noteview;
	}
	
	public void setHasOldNote(boolean hasOldNote){
		viewOldNoteFlag=hasOldNote;
	}
	
	/**
	 * Used by the mine-switch check and by setUserList to filter the reader out of the shared-user
	 * list.
	 */
	public void setUserName(String userName){
		this.loginUserName=userName;
	}
	
	// 设置是否显示分分享我的笔记和批注
	public void showShareMyNoteButton(int visibility){
		if(cbShareMyNote !=null){
			cbShareMyNote.setVisibility(visibility);
		}
		
		if(tvShareMyNote !=null){
			tvShareMyNote.setVisibility(visibility);
		}
	}
	
	 /**
	  * Only what 0 is handled. It notifies whichever adapter matches the book type, and skips the
	  * call if that adapter has not been made yet.
	  */
	 class NoteListHandler extends Handler{
		   public static final int REFRESH_NOTELIST=0;
		   public NoteListHandler(){
			   
		   }
		   public void handleMessage(Message msg) {
			   switch(msg.what){
			   case REFRESH_NOTELIST:
				   if(bookType==51||bookType==2||bookType==100){
					   if (mPdfNoteAdapter!=null)
							mPdfNoteAdapter.notifyDataSetChanged();
				   }else{
					   if (null != mBNAdapter)
							mBNAdapter.notifyDataSetChanged();
				   }
				   
				   break;
			   }
		   }
	   }
	 
	   /**
	    * Takes effect on the next showNoteList or list refresh, where the adapters and colors read
	    * it.
	    */
	   public void setReadMode(int mode){
		   this.mReadMode=mode;
	   }
	   
	   public void setReaderViewActionListener(ReaderViewActionListener actionListener){
		   this.actionListener=actionListener;
	   }
	   
	   /**
	    * Sets only the flag; adjustViews updates the button label on the next showNoteList.
	    */
	   public void setViewNote(boolean view){
		   this.mViewNote=view;
	   }
	   
	   // 构造线程实现笔记的缩放图形
	class NoteBitmapMakerThread extends Thread {
		private Paint mPaint;
		private Handler m_handler;
		private List<Map<String, Object>> m_noteList;
		private List<Map<String, Object>> m_listLines;
		private List<Map<String, Object>> m_listLiberalLs;
		private List<Map<String, Object>> m_listHighLts;
		private List<Map<String, Object>> m_listNotes;
		private List<Map<String, Object>> m_listLinks;
		private boolean isRunning = true;
		/**
		 * Scale factor from page coordinates to thumbnail pixels, read per entry from its
		 * "zoomValue" Float.
		 */
		private float zoomValue;
		/**
		 * Decoded once per thread and rescaled for each entry by zoomValue in drawNotes and
		 * drawTxtNotes.
		 */
		private Bitmap mNoteBmp;
		private List<HighLightInfo> hlist;
		
		public NoteBitmapMakerThread(List<Map<String, Object>> noteList, Handler handler){	
			super();
			// Copies the list so later row removals do not change the iteration; the maps are
			// shared, so bitmaps land in the entries the adapter shows.
			m_noteList = new ArrayList<Map<String, Object>>(noteList);
			m_handler= handler;
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(false);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStyle(Paint.Style.FILL);
			mNoteBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.note_tag_icon_yel);
		}
		/**
		 * Each entry gets its own 77x103 ARGB bitmap. Shapes are drawn in a fixed order, so later
		 * layers (links, then note icons, then text highlights and text notes) paint over earlier
		 * ones.
		 */
		public void run(){
			// isRunning is checked only between entries, so finish lets the current entry
			// complete.
			for(int i = 0; i < m_noteList.size() && isRunning; i++){
				Map<String, Object> pageNotes = m_noteList.get(i);
				Bitmap bm = Bitmap.createBitmap(77, 103, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bm);
				// Every entry must hold a Boolean haszoomimg. When true, the m_list fields are
				// loaded before the draw helpers run, because those helpers read them.
				if((Boolean)pageNotes.get("haszoomimg")){
					m_listLines = (List<Map<String, Object>>)pageNotes.get("lines");
					m_listLiberalLs = (List<Map<String, Object>>)pageNotes.get("liberalLs");
					m_listHighLts = (List<Map<String, Object>>) pageNotes.get("highLts");
					m_listNotes = (List<Map<String, Object>>) pageNotes.get("notes");
					m_listLinks = (List<Map<String, Object>>) pageNotes.get("links");
					zoomValue = (Float)m_noteList.get(i).get("zoomValue");
					drawLine(canvas);
					drawLiberalLine(canvas);
					drawHighLight(canvas);
					drawLinks(canvas);
					drawNotes(canvas);
					
				}
				// Text highlights are drawn on the same canvas, so a merged entry shows both kinds
				// of marks.
				if(pageNotes.get("t_HIGH")!=null){
					zoomValue=(Float) m_noteList.get(i).get("zoomValue");
					hlist=(List<HighLightInfo>) pageNotes.get("t_HIGH");
					drawTxtHighLight(canvas);
					drawTxtNotes(canvas);
				}
				// The bitmap is stored under the key "bitmap", and message 0 is REFRESH_NOTELIST,
				// which redraws the list with it.
				pageNotes.put("bitmap", bm);
				if(m_handler != null){
					m_handler.sendEmptyMessage(0);
				}
			}
		}
		
		/**
		 * Draws highlights of noteType 1, and of noteType 2 whose noteText differs from tipText.
		 * Coordinates are strings parsed to floats.
		 */
		private void drawTxtHighLight(Canvas canvas){
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(1);
			for(int i=0;i<hlist.size();i++){
				HighLightInfo hl=hlist.get(i);
				if(hl.noteType==1||(hl.noteType==2&&!hl.noteText.equals(hl.tipText))){
					float sx = Float.valueOf(hl.startX);
					float sy = Float.valueOf(hl.startY);
					float ex = Float.valueOf(hl.endX);
					float ey = Float.valueOf(hl.endY);
					int penColor = hl.color;
					// pageWidth matches the 77-pixel thumbnail width; sideMargin is 77/6, about
					// 12.83 pixels. Both are already in thumbnail pixels, not page units.
					float pageWidth=77.0F;
		    	    float sideMargin=pageWidth/6;
					mPaint.setColor(penColor);
					// 每行高度为15，计算高亮跨越的行数
					int level=(int)((int)ey-sy)/15;
					// An x that would land past 77 pixels is clamped so that it scales to 75
					// pixels.
					if(zoomValue*sx>77.0F){
						sx=75.0F/zoomValue;
					}
					if(zoomValue*ex > 77.0F){
						ex=75.0F/zoomValue;
					}
					// A highlight of zero or one line is drawn as a single scaled rectangle.
					if(level<=1){
						canvas.drawRect(sx*zoomValue, sy*zoomValue, ex*zoomValue, ey*zoomValue, mPaint);
					}else if(level>1){
						// With zoom 0.5 and sy 100, three bands are drawn. The first runs from
						// sx*0.5 to 64.17 over y 50 to 57.5; the middle one from 12.83 to 64.17;
						// the last from 12.83 to ex*0.5 over y 65 to 72.5. A first band starting
						// past 64.17 is skipped, and so is a last band ending at or before 12.83.
						for(int k=0;k<level;k++){
							if(k == 0){
								if(zoomValue*sx > pageWidth - sideMargin) continue;
								canvas.drawRect(sx*zoomValue, sy*zoomValue, pageWidth-sideMargin, (sy+15)*zoomValue, mPaint);
							}else if(k<level-1&&k>0){
								canvas.drawRect(sideMargin, (sy+k*15)*zoomValue, pageWidth-sideMargin, (sy+(k+1)*15)*zoomValue, mPaint);
							}else{
								if(zoomValue*ex > sideMargin){
									canvas.drawRect(sideMargin, (sy+k*15)*zoomValue, ex*zoomValue, (sy+(k+1)*15)*zoomValue, mPaint);
								}
							}
						}
					}
				}
			}
		}
		/**
		 * Places the note icon for each noteType 2 entry, scaled by zoomValue. For example, a
		 * 20-pixel-wide icon at zoom 0.5 becomes 10 pixels.
		 */
		private void drawTxtNotes(Canvas canvas){
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			Bitmap bmp = Bitmap.createScaledBitmap(mNoteBmp, (int)(mNoteBmp.getWidth() * zoomValue), (int)(mNoteBmp.getHeight() * zoomValue), false);
			mPaint.setStrokeWidth(1);
			for(int i=0;i<hlist.size();i++){
				HighLightInfo hl = hlist.get(i);
				if(hl.noteType == 2){
					float sx = Float.valueOf(hl.startX);
					float sy = Float.valueOf(hl.startY);
					// If noteText equals tipText, the icon sits at the scaled start point;
					// otherwise it is right-aligned to x = 75 minus the scaled icon width.
					if(hl.noteText.equals(hl.tipText)){
						canvas.drawBitmap(bmp, sx*zoomValue, sy*zoomValue, mPaint);
					}else{
						float startx=75.0F-mNoteBmp.getWidth()*zoomValue;
						canvas.drawBitmap(bmp, startx, sy*zoomValue, mPaint);
					}
				}
			}
		}
		/**
		 * Each page note gets the scaled icon at its scaled start point, with an ellipsis drawn at
		 * a fixed offset of 10 and 60 page units.
		 */
		private void drawNotes(Canvas canvas){
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			Bitmap bmp = Bitmap.createScaledBitmap(mNoteBmp, (int)(mNoteBmp.getWidth() * zoomValue), (int)(mNoteBmp.getHeight() * zoomValue), false);
			mPaint.setStrokeWidth(1);
			for(int i = 0; i < m_listNotes.size(); i++){
				Map<String, Object> note = m_listNotes.get(i);
				float sx = (Float)note.get("sx");
				float sy = (Float)note.get("sy");
				float ex = (Float)note.get("ex");
				float ey = (Float)note.get("ey");
				int penColor = (Integer)note.get("penColor");
				mPaint.setColor(penColor);
				canvas.drawBitmap(bmp, sx*zoomValue, sy*zoomValue, mPaint);
				canvas.drawText("\u2026", (sx + 10.0F) *zoomValue, (sy + 60.0F) * zoomValue, mPaint);
			}
		}
		
		/**
		 * Straight strokes one pixel wide from scaled start to scaled end, each in its own
		 * penColor.
		 */
		private void drawLine(Canvas canvas){
			
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(1);
			for(int i = 0; i < m_listLines.size(); i++){
				Map<String, Object> line = m_listLines.get(i);
				
				float sx = (Float)line.get("sx");
				float sy = (Float)line.get("sy");
				float ex = (Float)line.get("ex");
				float ey = (Float)line.get("ey");
				int penColor = (Integer)line.get("penColor");
				mPaint.setColor(penColor);
				canvas.drawLine(sx*zoomValue, sy*zoomValue, ex*zoomValue, ey*zoomValue, mPaint);
			}
		}
		
		/**
		 * Freehand strokes are drawn by the LiberalLine stored with each entry, which receives the
		 * paint and zoomValue.
		 */
		private void drawLiberalLine(Canvas canvas){
		
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(1);
			for(int i = 0; i < m_listLiberalLs.size(); i++){
				Map<String, Object> line = m_listLiberalLs.get(i);
				LiberalLine liberalLine = (LiberalLine)line.get("liberalL");
				int penColor = (Integer)line.get("penColor");
				mPaint.setColor(penColor);
				liberalLine.drawPoints2(canvas, mPaint, liberalLine.getmPoints(), zoomValue);
			}
		}
		
		/**
		 * Filled rectangles between the scaled start and end corners.
		 */
		private void drawHighLight(Canvas canvas){
			
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(1);
			for(int i = 0; i < m_listHighLts.size(); i++){
				Map<String, Object> HighLt = m_listHighLts.get(i);
				
				float sx = (Float)HighLt.get("sx");
				float sy = (Float)HighLt.get("sy");
				float ex = (Float)HighLt.get("ex");
				float ey = (Float)HighLt.get("ey");
				int penColor = (Integer)HighLt.get("penColor");
				mPaint.setColor(penColor);
				canvas.drawRect(sx*zoomValue, sy*zoomValue, ex*zoomValue, ey*zoomValue, mPaint);
			}
		}
		
		/**
		 * Each link rectangle is drawn twice: first as an outline in penColor, then with a
		 * low-alpha fill over the same area.
		 */
		private void drawLinks(Canvas canvas){
			
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(1);
			for(int i = 0; i < m_listLinks.size(); i++){
				Map<String, Object> HighLt = m_listLinks.get(i);
				
				float sx = (Float)HighLt.get("sx");
				float sy = (Float)HighLt.get("sy");
				float ex = (Float)HighLt.get("ex");
				float ey = (Float)HighLt.get("ey");
				int penColor = (Integer)HighLt.get("penColor");
				mPaint.setColor(penColor);
				mPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(sx*zoomValue, sy*zoomValue, ex*zoomValue, ey*zoomValue, mPaint);
				//填充
				mPaint.setColor(0x20FFFF00);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(sx*zoomValue, sy*zoomValue, ex*zoomValue, ey*zoomValue, mPaint);
			}
		}
		
		/**
		 * Only stops the loop between entries; bitmaps already stored stay in their maps.
		 */
		public void finish(){
			isRunning = false;
		}
	}
	/**
	 * Orders by pageType first, then by numeric page number. Example: (type 1, "10") comes before
	 * (type 2, "3"), and (1, "2") before (1, "10") because the page strings are parsed, not
	 * compared as text.
	 */
	class NoteListItemComparator implements Comparator<Map<String,Object>>{
		public int compare(Map<String, Object> note1, Map<String, Object> note2){

			String strPageNum1 = (String)note1.get("pageNum");
			String strPageNum2 = (String)note2.get("pageNum");
			
			int pageType1 = (Integer)note1.get("pageType");
			int pageType2 = (Integer)note2.get("pageType");
	    	
			int i = 0;
			if(pageType1>pageType2){
				i=1;
		    }else if(pageType1 < pageType2){
		    	i=-1;
		    }else{
		    	int nPageNum1 = Integer.parseInt(strPageNum1);
				int nPageNum2 = Integer.parseInt(strPageNum2);
				
				if(nPageNum1>nPageNum2){
		    		i=1;
		    	}else if(nPageNum1<nPageNum2){
		    		i=-1;
		    	}else{
		    		i=0;
		    	}	
		    }
	   	  
			return i;
		}
	}
	
	/**
	 * Both comparisons read the same "pageNum" key, so this orders only by numeric page number;
	 * entries on the same page compare equal and keep their order.
	 */
	class PdfNoteListItemComparator implements Comparator<Map<String,Object>>{
		public int compare(Map<String, Object> note1, Map<String, Object> note2){
			
			 String strPageNum1 = (String)note1.get("pageNum");
			 String strPageNum2 = (String)note2.get("pageNum");
				
			 int pageType1 = Integer.parseInt(note1.get("pageNum").toString());
			 int pageType2 = Integer.parseInt(note2.get("pageNum").toString());
			 int i = 0;
			 if(pageType1 > pageType2)
				 i=1;
			 else if(pageType1 < pageType2)
				 i=-1;
			 else{
				int nPageNum1 = Integer.parseInt(strPageNum1);
				int nPageNum2 = Integer.parseInt(strPageNum2);
				
				if(nPageNum1>nPageNum2)
					i=1;
				else if(nPageNum1<nPageNum2)
					i=-1;
				else
					i=0;
				
			 }
			 
			return i;
		}
	}
	
	//笔记列表的item单击事件
	class NoteListViewItemListener implements AdapterView.OnItemClickListener{
		/**
		 * Sends message 1 with the page type and page number of the clicked row, then closes the
		 * popup.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Fallback values, sent as they are when the merged list is null.
			int pageNum = 1;
			int pageType = 6;
			
			if(bookType==51||bookType==2||bookType==100){
				if(pdfNoteList != null){
					pageNum = Integer.parseInt(pdfNoteList.get(position).get("pageNum").toString());
				    pageType = Integer.parseInt(pdfNoteList.get(position).get("pageType").toString());
				}				
			}else{
				pageNum = Integer.parseInt((String)noteList.get(position).get("pageNum"));
				pageType = (Integer)noteList.get(position).get("pageType");
			}

			 noteHandler.obtainMessage(1, pageType, pageNum).sendToTarget();
			 mQANoteList.dismiss();
		}
	}
	
	//笔记列表的item长按事件
	 class NoteListViewItemLongListener implements AdapterView.OnItemLongClickListener {
		/**
		 * Asks for confirmation before deleting the pressed row; the confirm button passes the
		 * row's position on to deleteNoteList.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
			String delTip = context.getString(R.string.note_sure_to_delete_page);
			Dialog alertDlg = createAlertDlg(delTip, position);
			alertDlg.show();
			// Returning true consumes the long press, so the click listener does not also fire and
			// jump to the page.
			return true;
		}
	 };

	
}
