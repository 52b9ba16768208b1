/*
 * Shows the floating UI for selecting and annotating text in a reader view: a magnifier popup
 * built from a cropped bitmap, an action menu whose buttons depend on whether a note or plain text
 * is selected, a color picker, a note-text dialog and a web-search chooser. Callers set the screen
 * size and popup position first, then call showNotePopupMenu. Every button reports back through
 * the single OnNoteMenuClickListener as a menu type and option pair. The search chooser stores the
 * chosen service in searchPort, which goSearch later reads to build the URL. The resId given to
 * the menu is held until a color is picked and is sent back with it.
 */
package com.elnoren.reader.note;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnoren.reader.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NotePopMenu {

	
	/**
	 * Index of the service picked in the search chooser (0, 1 or 2); getSearchUrl reads it, so
	 * goSearch uses the latest choice, or index 0 if none was made.
	 */
	public int searchPort;

	private Button btnCopy;
	private Button btnHighlight;
	private Button btnNoteText;
	private Button btnSearch;
	private Button btnSelectAll;
	private Button btnColor;
	private Button btnViewNoteText;
	private Button btnDelete;
	/**
	 * Action menu popup; dropped and rebuilt when showNotePopupMenu gets a different type, reused
	 * otherwise.
	 */
	private PopupWindow noteMenu;
	
	private PopupWindow noteMagnifier;
	private ImageView imgMagnifier;

	private String mTagText = "";

	private Context mContext;
	
	// 颜色菜单
	private int mColor;
	private PopupWindow mNoteColorPopupWindow;
	private ImageButton ibtnYel;
	private ImageButton ibtnRed;
	private ImageButton ibtnBlu;
	private ImageButton ibtnGrn;
	private ImageButton ibtnPink;
	
	private View parent;
	/**
	 * Receives every menu action; it must be set before any button is clicked or the note dialog
	 * closes, because the handlers call it without a null check.
	 */
	private OnNoteMenuClickListener menuClicked;
	
	// note status
	// 1 - note selected
	// 2 - text selected
	public int noteStatus;
	private boolean magnifierBgChanged = false;
	/**
	 * Vertical gap in pixels kept between the touch point and the magnifier.
	 */
	private int MAGNIFIER_SPACE;
	/**
	 * Anchor for the action menu and color picker; per-type offsets are subtracted from it before
	 * showing.
	 */
	private Point popupPos;
	/**
	 * Starts as 0x0, so setScreenSize must be called first, or the right-edge clamps give negative
	 * x, e.g. min(xPos, 0 - 126) = -126 for the magnifier.
	 */
	private Point screenSize;
	private boolean isMyNote = true;
	/**
	 * Identifier from the last showNotePopupMenu or setResId call, echoed to the listener along
	 * with the chosen color.
	 */
	private int resId;
	
	public NotePopMenu(Context context) {
		mContext = context;
		initMember();
	}
	
	private void initMember() {
		// -1 marks that no menu type has been shown yet.
		noteStatus = -1;
		MAGNIFIER_SPACE = 20;
		popupPos = new Point(0, 0);
		screenSize = new Point(0, 0);
	}
	
	public void showNoteMagnifier(View parent, Bitmap bmp, int x, int y) {
		showNoteMagnifier(parent, bmp, x, y, 0);
	}
	
	/**
	 * Builds the popup and its ImageView once and reuses them, swapping the image and moving the
	 * window on each call. The window is 126x82, so subtracting 63 (half the width) centers it on
	 * x, then it is clamped to the left and right screen edges. yoff widens the gap on either
	 * side.
	 */
	public void showNoteMagnifier(View parent, Bitmap bmp, int x, int y, int yoff) {
		int width = 126;
		int height = 82;
		if (noteMagnifier == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) mContext
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mLayoutInflater.inflate(R.layout.note_magnifier_epub, null);
			
			imgMagnifier = (ImageView)view.findViewById(R.id.img_magnifier);
			
			int w = FrameLayout.LayoutParams.WRAP_CONTENT;
			int h = FrameLayout.LayoutParams.WRAP_CONTENT;
			noteMagnifier = new PopupWindow(view, w,h);
		}
		imgMagnifier.setImageBitmap(getRoundCornerBitmap(bmp, 3.0f));
		int xPos = Math.max(0, x - 63);
		xPos = Math.min(xPos, screenSize.x - width);
		int yPos;
		// Example with yoff 0: y=200 gives 180, not below 82, so yPos = 200 - 82 - 20 = 98 above;
		// y=90 gives 70 < 82, so yPos = 90 + 82 + 20 = 192 below.
		if ((y - MAGNIFIER_SPACE - yoff) < height) {// 上方空间不足时显示在下方
			yPos = y + height + MAGNIFIER_SPACE + yoff;
			magnifierBgChanged = true;
			imgMagnifier.setBackgroundResource(R.drawable.note_copymagnifier_plus);
		} else {
			yPos = y - height - MAGNIFIER_SPACE - yoff;
			// The flag restores the default background only once after a switch, not on every
			// move.
			if (magnifierBgChanged) {
				magnifierBgChanged = false;
				imgMagnifier.setBackgroundResource(R.drawable.note_copymagnifier);
			}
			
		}
		
		if (!noteMagnifier.isShowing()) {
			noteMagnifier.showAtLocation(parent, Gravity.NO_GRAVITY, xPos, yPos);
		} else {
			// The -1 width and height keep the current size, so only the position changes.
			noteMagnifier.update(xPos, yPos, -1, -1);
		}
	}
	
	public void hideNoteMagnifier() {
		if (noteMagnifier != null && noteMagnifier.isShowing()) {
			noteMagnifier.dismiss();
		}
	}
	
	/**
	 * Opens a fixed 445x356, slightly transparent dialog prefilled with mTagText (empty if null).
	 */
	private void showNoteTagDialog() {
		Dialog dialog = new Dialog(mContext, R.style.myNoteDialogEp);
		LayoutInflater factory = LayoutInflater.from(mContext);
		
		final View DialogView = factory.inflate(R.layout.note_tag_edt_epub, null);
		
		dialog.setContentView(DialogView);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		
		lp.width = 445;
		lp.height = 356;
		lp.alpha = 0.9f;
		window.setAttributes(lp);
		
		final TextView tvNoteMsg = (TextView) DialogView.findViewById(R.id.noteTagText);
		tvNoteMsg.setEnabled(true);
		if (mTagText != null) {
			tvNoteMsg.setText(mTagText);
		} else {
			tvNoteMsg.setText("");
		}
 
		// Runs however the dialog closes, including a touch outside, so the edited text is always
		// reported with type 0.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				Editable edtNote = tvNoteMsg.getEditableText();
				menuClicked.onNoteTagDialogDismiss(0, edtNote.toString());
			}
		});
		dialog.show();
	}
	
	public void setNoteTagText(final String Msg) {
		mTagText = Msg;
	}
	
	/**
	 * Inflates a fresh button layout on each call and positions the menu relative to popupPos
	 * according to type.
	 */
	public void showNotePopupMenu(View parent, int type, int resId) {
		this.resId = resId;
		this.parent = parent;
		// A changed type forces a new PopupWindow; click listeners are attached only when one is
		// created in the null check below.
		if (noteStatus != type) {
			noteMenu = null;
		}
		noteStatus = type;
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = mLayoutInflater.inflate(R.layout.book_note_menu_popup_pdf, null);
		btnCopy = (Button) view.findViewById(R.id.btn_copy);
		btnHighlight = (Button) view.findViewById(R.id.btn_highlight);
		btnNoteText = (Button) view.findViewById(R.id.btn_note_text);
		btnSearch = (Button) view.findViewById(R.id.btn_search);
		btnSelectAll = (Button) view.findViewById(R.id.btn_select_all);
		btnViewNoteText = (Button) view.findViewById(R.id.btn_view_note_text);
		
		btnColor = (Button) view.findViewById(R.id.btn_color);
		btnDelete = (Button) view.findViewById(R.id.btn_delete);
		
		if (noteMenu == null) {
			int w = LayoutParams.WRAP_CONTENT;
			int h = LayoutParams.WRAP_CONTENT;
			noteMenu = new PopupWindow(view, w, h);
			addButtonClickListener();
		}
		
		int xPos;
		int yPos;
		
		// Type 1 shows the note actions, type 2 offers note text and select-all, and any other
		// type only places the menu, clamped to the screen.
		if (type == 1) {
			btnCopy.setVisibility(View.GONE);
			btnHighlight.setVisibility(View.GONE);
			btnNoteText.setVisibility(View.GONE);
			btnSearch.setVisibility(View.GONE);

			btnColor.setVisibility(View.VISIBLE);// 加一个颜色
			btnDelete.setVisibility(View.VISIBLE);
			btnViewNoteText.setVisibility(View.VISIBLE);// noteStatus == 1 时即是查看标注
			if (isMyNote == false) {// 只能看别人的
				btnColor.setVisibility(View.GONE);// 颜色改不了
				btnDelete.setVisibility(View.GONE);// 别人的标注不能删除
				String btnText = mContext.getString(R.string.view_note_text_no_edit);
				if (btnText != null && btnText.length() > 0) {
					btnViewNoteText.setText(btnText);
				}
			}
			
			xPos = popupPos.x - 30;
			yPos = popupPos.y - 60;
		
		} else if (type == 2){
			btnCopy.setVisibility(View.GONE);
			btnHighlight.setVisibility(View.GONE);
			btnNoteText.setVisibility(View.VISIBLE);
			btnSearch.setVisibility(View.GONE);
			
			btnColor.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
			btnSelectAll.setVisibility(View.VISIBLE);
			btnViewNoteText.setVisibility(View.GONE);
			
			xPos = popupPos.x - 40;
			yPos = popupPos.y - 70;
		} else {
			// Example: popupPos (400, 30) on a 720-wide screen gives xPos 305, yPos max(0, -30) =
			// 0, then min(305, 720 - 250 = 470) = 305.
			xPos = Math.max(0, popupPos.x - 95);
			yPos = Math.max(0, popupPos.y - 60);
			xPos = Math.min(xPos, screenSize.x - 250);
		}
		
		noteMenu.showAtLocation(parent, Gravity.NO_GRAVITY, xPos, yPos);
		
	}
	
	public void hideNotePopupMenu() {
		if (noteMenu != null && noteMenu.isShowing()) {
			noteMenu.dismiss();
		}
	}
	
	public void setPopupPos(Point point) {
		popupPos = point;
	}
	
	public void setScreenSize(Point size) {
		screenSize = size;
	}

	public void setOnlicklistener(OnNoteMenuClickListener listener) {
		menuClicked = listener;
	}
	
	/**
	 * Copy, highlight, select-all and delete send menuType 0 with options 0, 1, 4 and 6; search
	 * sends option 3 with its port; viewing note text sends menuType 1, option 2.
	 */
	private void buttonClicked(int menuType, int id) {
		menuClicked.onNoteMenuTapConfirmed(menuType, id, 0, 0);
	}
	
	private void buttonSearchClicked(int menuType, int id, int port) {
		menuClicked.onNoteMenuTapConfirmed(menuType, id, port, 0);
	}
	
	/**
	 * The port slot carries resId here, so with option 5 the listener reads the third argument as
	 * that id and the fourth as the color code.
	 */
	private void setColor(int color, int resId) {
		menuClicked.onNoteMenuTapConfirmed(0, 5, resId, color);
	}
	
	private void addButtonClickListener() {
		btnCopy.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				buttonClicked(0,0);
			}
		});
		
		btnHighlight.setOnClickListener(new Button.OnClickListener() {
				
			public void onClick(View v) {
				buttonClicked(0,1);
			}
		});
		
		btnNoteText.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				showNoteTagDialog();
			}
		});
			
		btnSearch.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				searchClicked();
			}
		});
		
		btnSelectAll.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				buttonClicked(0,4);
			}
		});
		
		btnViewNoteText.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// Reports the view action first, then opens the dialog, whose dismissal later
				// reports the text.
				buttonClicked(1,2);
				showNoteTagDialog();
			}
		});
		
		btnColor.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				NotePopMenu.this.showNoteColorPopup(parent);
			}
		});
		
		btnDelete.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				buttonClicked(0,6);
			}
		});
	}
	
	// 点击搜索
	private void searchClicked() {
		// 选择搜索的位置
		Resources resources = mContext.getResources();
		// The list order fixes the index passed as which and stored in searchPort.
		final String[] searchItems = {resources.getString(R.string.search_web_zhizhen),
				resources.getString(R.string.search_web_baidu),
				resources.getString(R.string.search_web_google)};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(resources.getString(R.string.search_web_title));
		builder.setItems(searchItems, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// which is 0 to 2 for these three items, so the switch copies it; the reset keeps
				// 0 as the default.
				searchPort = 0;
				switch (which) {
				case 0:
					searchPort = 0;
					break;
				case 1:
					searchPort = 1;
					break;
				case 2:
					searchPort = 2;
					break;
				}
				
				buttonSearchClicked(0,3, searchPort);
			}
		});
		builder.show();
	}

	// 对搜索字符串进行 GB2312编码
	private String getEncodeKey(String skey) {
		String rtVal = skey;
		String encodeText = "";
		if (skey.length() > 8) {
			rtVal = skey.substring(0, 8);
		}

		try {
			encodeText = URLEncoder.encode(rtVal, "GB2312");
			rtVal = encodeText;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return rtVal;
	}

	/**
	 * Returns null for a null or empty key and an empty string for a searchPort outside 0 to 2;
	 * goSearch opens nothing in either case.
	 */
	private String getSearchUrl(String key) {
		// 返回搜索的url
		String sSearchUrl = null;

		if (key != null && key.length() > 0) {

			String encodeText = getEncodeKey(key);
			sSearchUrl = "";
			String sPartUrl = null;

			switch (searchPort) {
			case 0:
				sPartUrl = sSearchUrl + "http://search.example/kn/search.jhtml?ec=gb2312&sw=";
				sPartUrl += encodeText;
				sSearchUrl = sPartUrl + "&channel=search";
				break;
			case 1:
				sPartUrl = sSearchUrl + "http://www.baidu.com/s?wd=";
				sSearchUrl = sPartUrl + encodeText;
				break;
			case 2:
				sPartUrl = sSearchUrl + "http://www.google.com.hk/search?q=";
				sSearchUrl = sPartUrl + encodeText;
				break;
			}
		}

		return sSearchUrl;
	}
	
	public void goSearch(String srcKey) {
		String url = getSearchUrl(srcKey);
		// Hands the URL to any activity that handles a VIEW intent.
		if (url != null && !url.equals("")) {
			mContext.startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse(url)));
		}
	}
	
	/**
	 * Returns null for a null input or when allocation fails. An opaque rounded rectangle the size
	 * of the source is drawn first; SRC_IN then paints the source, scaled into 118x64, only where
	 * that shape is opaque, and a faint grey wash covers the whole canvas.
	 */
	private static Bitmap getRoundCornerBitmap(Bitmap bitmap, float roundPX) {
		Bitmap rcbmp = null;
		if( bitmap != null) {
			try{
				rcbmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			}
			catch (OutOfMemoryError e) {
				Log.e("NotePopMenu", "get round corner bitmap error: " + e.toString());
				return null;
			}
			Canvas canvas = new Canvas(rcbmp);
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Rect rctD = new Rect(0, 0, 118, 64);
			final RectF rectF = new RectF(rect);
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xFF424242);
			canvas.drawRoundRect(rectF, roundPX, roundPX, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			
			canvas.drawBitmap(bitmap, rect, rctD, paint);
			canvas.drawColor(0x20424242);
		}
		return rcbmp;
	}
	
	public Bitmap getZoneBitmap(Bitmap bmp, int x, int y) {
		return getZoneBitmap(bmp, x, y, null);
	}
	
	/**
	 * Crops a 113x61 region around (x, y); without size, subtracting 56 and 30 (about half of each
	 * side) centers it. Clamping keeps it inside the bitmap: for an 800-wide bitmap, x=790 gives
	 * left 734, cut to 800 - 113 = 687, while x=20 gives -36, raised to 0. Returns null for a null
	 * bitmap or on out of memory.
	 */
	public Bitmap getZoneBitmap(Bitmap bmp, int x, int y, Point size) {
		if(null == bmp)
			return null;
		int width = 113;
		int height = 61;
		
		int left;
		int top;
		if (size != null) {
			// With a size, half of size.x and size.y is also subtracted, so the region shifts
			// further left and up.
			left = x - (size.x + width) / 2;
			top = y - (size.y + height) / 2;
		} else {
			left = x - 56;
			top = y - 30;
		}
		
		left = Math.min(Math.max(0, left), bmp.getWidth() - width);
		top = Math.min(Math.max(0, top), bmp.getHeight() - height);
		try{
			return Bitmap.createBitmap(bmp, left, top, width, height);
		}
		catch (OutOfMemoryError e) {
			return null;
		}
	}
	
	/**
	 * 点击颜色按钮后的颜色选择列表
	 */
	private void showNoteColorPopup(View parent) {
		// Closes the action menu first so only the picker shows; the picker is rebuilt on each
		// call and placed 60 pixels above popupPos.
		hideNotePopupMenu();
		
		LayoutInflater factory = LayoutInflater.from(mContext);
		final View colorDlgView = factory.inflate(R.layout.note_color_epub_dlg, null);
		
		ibtnYel = (ImageButton) colorDlgView.findViewById(R.id.mNoteColorDlgToYel);
		ibtnRed = (ImageButton) colorDlgView.findViewById(R.id.mNoteColorDlgToRed);
		ibtnBlu = (ImageButton) colorDlgView.findViewById(R.id.mNoteColorDlgToBlu);
		ibtnGrn = (ImageButton) colorDlgView.findViewById(R.id.mNoteColorDlgToGrn);
		ibtnPink = (ImageButton) colorDlgView.findViewById(R.id.mNoteColorDlgToPink);
		
		int border_res = R.drawable.epub_lum_back;
		LinearLayout mLayoutNoteColorWinBack = (LinearLayout) colorDlgView.findViewById(R.id.note_color_win_back);
		mLayoutNoteColorWinBack.setBackgroundResource(border_res);
		
		NoteColorBtnListener ibtnListener = new NoteColorBtnListener();
		ibtnYel.setOnClickListener(ibtnListener);
		ibtnRed.setOnClickListener(ibtnListener);
		ibtnBlu.setOnClickListener(ibtnListener);
		ibtnGrn.setOnClickListener(ibtnListener);
		ibtnPink.setOnClickListener(ibtnListener);
		
		mNoteColorPopupWindow = new PopupWindow(colorDlgView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ColorDrawable dw = new ColorDrawable(0xA7B15);
		mNoteColorPopupWindow.setBackgroundDrawable(dw);
		mNoteColorPopupWindow.setFocusable(true);
		
		int offsetX = popupPos.x;
		int offsetY = popupPos.y - 60;
		
		mNoteColorPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, offsetX, offsetY);
	}
	
	// 颜色按钮的单击监听
	class NoteColorBtnListener implements View.OnClickListener {

		/**
		 * Maps the five buttons to codes 0 to 4 by id; an unmatched id keeps the previous mColor.
		 * It then reports the code with resId and closes the picker.
		 */
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.mNoteColorDlgToYel == id) {
				mColor = 0;
			} else if (R.id.mNoteColorDlgToRed == id) {
				mColor = 1;
			} else if (R.id.mNoteColorDlgToGrn == id) {
				mColor = 2;
			} else if (R.id.mNoteColorDlgToBlu == id) {
				mColor = 3;
			} else if (R.id.mNoteColorDlgToPink == id) {
				mColor = 4;
			}
			
			// 设置颜色
			setColor(mColor, resId);
			// 关闭对话框
			if (mNoteColorPopupWindow != null && mNoteColorPopupWindow.isShowing()) {
				mNoteColorPopupWindow.dismiss();
			}
		}

	}
	
	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	/**
	 * Callback for every menu action: port holds the search index or, for option 5, the resource
	 * id; onNoteTagDialogDismiss carries the note text.
	 */
	public interface OnNoteMenuClickListener{
		void onNoteMenuTapConfirmed(int menuType, int menuOption, int port, int color);
		void onNoteTagDialogDismiss(int type, String noteMsg);
	}
}
