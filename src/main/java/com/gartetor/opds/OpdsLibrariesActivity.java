/*
 * Shows the OPDS book sources stored in a local SQLite DAO and lets the user add, edit and delete
 * them. Add and edit use a two-field dialog, and edit and delete are reached through a context
 * menu. Tapping a row opens OpdsSiteActivity when there is network. Each source is keyed by the
 * MD5 of its URL, so a URL already stored is rejected. Changing a URL means deleting the old row
 * and inserting a new one. onCreate creates libraryDao, which every handler then uses, and
 * onDestroy closes it. Three built-in sources, recognised by the hash of fixed links, get no edit
 * or delete items.
 */
package com.gartetor.opds;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.elnoren.util.Md5Util;
import com.gartetor.dao.SqliteLibraryDao;
import com.gartetor.dao.SqliteLibraryLoginInfoDao;
import com.gartetor.document.OpdsLibraryInfo;
import com.gartetor.util.L;
import com.gartetor.util.NetUtil;
import com.gartetor.util.OpdsLibrariesManager;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.StringHelper;
import com.gartetor.util.ToastManager;
import com.superlib.R;

import java.util.List;

public class OpdsLibrariesActivity extends DefaultActivity implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
	private String TAG = OpdsLibrariesActivity.class.getSimpleName();

	private TextView tvTitle;

	private Button btnAdd;
	protected SqliteLibraryLoginInfoDao loginInfoDao;
	
	private ListView lvCataContent;
	private ProgressBar pbCataWait;
	private View vContent;
	
	private Context context;
	private OpdsLibrariesAdapter opdsLibrariesAdapter;
	private SqliteLibraryDao libraryDao;
	/**
	 * The list handed to the adapter at creation; later refreshes load a fresh list from the DAO
	 * and do not update this field.
	 */
	private List<OpdsLibraryInfo> libraryList;

	/**
	 * Used as the group id of the context menu items.
	 */
	protected static final int Menu_Item0 = 0;

	protected static final int Menu_Item_EDIT = 1;
	protected static final int Menu_Item_DELETE = 2;
	/**
	 * Has no case in onContextItemSelected, so choosing it only closes the menu.
	 */
	protected static final int Menu_Item_CANCEL = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.content_center);
		// Must run before the adapter is attached, because it assigns lvCataContent and btnAdd.
		injectViews();
		// Loading is synchronous on the UI thread, so the progress bar is hidden right after.
		libraryList = getLibraryListFromLocal();
		opdsLibrariesAdapter = new OpdsLibrariesAdapter(context, libraryList);
		lvCataContent.setAdapter(opdsLibrariesAdapter);
		pbCataWait.setVisibility(View.GONE);
		lvCataContent.setOnItemClickListener(this);
		lvCataContent.setOnCreateContextMenuListener(this);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddOpdsAlert();
			}
		});
	}
	

	private void injectViews() {
		vContent = findViewById(R.id.llContentCenter);
		tvTitle = (TextView) vContent.findViewById(R.id.tvTitle);
		tvTitle.setText("电子书库");
		lvCataContent = (ListView) vContent.findViewById(R.id.lvContent);
		btnAdd = (Button) vContent.findViewById(R.id.addLibrary);
		btnAdd.setText("添加");
		btnAdd.setVisibility(View.VISIBLE);
		// Looked up from the activity root, not from vContent like the other views.
		pbCataWait = (ProgressBar) findViewById(R.id.pbContentWait);
	}
	
	private List<OpdsLibraryInfo> getLibraryListFromLocal() {
		libraryDao = new SqliteLibraryDao(context);
		// Runs before getAll, so the returned list includes whatever this call stores.
		OpdsLibrariesManager.initOpdsLibraryData(context, libraryDao);
		return libraryDao.getAll();
	}

	/**
	 * 添加
	 */
	protected void showAddOpdsAlert() {
		View view = getDialogView();
		((TextView) view.findViewById(R.id.tvTitle)).setText("添加书源");
		TextView tvLabel1 = (TextView) view.findViewById(R.id.label1);
		TextView tvLabel2 = (TextView) view.findViewById(R.id.label2);
		tvLabel1.setText("书源名:");
		tvLabel2.setText("书源网址:");
		final EditText edit1 = (EditText) view.findViewById(R.id.myedit1);
		final EditText edit2 = (EditText) view.findViewById(R.id.myedit2);
		edit1.setHint("请输入新书源名");
		edit2.setHint("请输入新书源网址");
		// The visible-password variation keeps the URL text readable and turns off keyboard
		// suggestions.
		edit2.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		// Created before the button listeners, which capture it so they can dismiss it.
		final Dialog dialog = createDialog();
		view.findViewById(R.id.btn_yes)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						btnAddOpdsOnClick(edit1, edit2, dialog);
					}
				});
		view.findViewById(R.id.btn_no).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		setDialogView(view, dialog);
		dialog.show();
	}


	private View getDialogView() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_default_alert, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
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
	 * Needs a non-empty name and a link that passes isValidateUrl; on failure the dialog stays
	 * open and a toast explains why. For example, name "A" with link "" gives the empty-link
	 * toast, and an empty name gives the title toast whatever the link is.
	 */
	private void btnAddOpdsOnClick(EditText edit1, EditText edit2, Dialog dialog) {
		String name = edit1.getText().toString();
		String link = edit2.getText().toString();
		if (name != null && !name.equals("") && StringHelper.isValidateUrl(link)) {
			insertOpdsItem(name, null, link);
			dialog.dismiss();
		} else {
			if (name != null && !name.equals("")) {
				if (link == null || link.equals("")) {
					ToastManager.showTextToast(context, "链接不能为空");
				} else if (!StringHelper.isValidateUrl(link)) {
					ToastManager.showTextToast(context, "链接为无效链接,请输入以http开头的有效链接");
				}
			} else {
				ToastManager.showTextToast(context, "标题不能为空");
			}
		}
	}

	/**
	 * The uuid is the MD5 of the exact link string, so two spellings of the same address count as
	 * different sources. The stat event is recorded before the duplicate check, so rejected
	 * attempts are counted too.
	 */
	protected void insertOpdsItem(String name, Object object, String link) {
		StatWrapper.onAddOpds(this);
		OpdsLibraryInfo libraryInfo = new OpdsLibraryInfo();
		libraryInfo.setTitle(name);
		libraryInfo.setSummary("");
		libraryInfo.setMainUrl(link);
		String uuid = Md5Util.strToMd5(link);
		libraryInfo.setUuid(uuid);
		if(libraryDao.exist(uuid)) {
			ToastManager.showTextToast(context, "书源已存在！书源名为：" + libraryDao.get(uuid).getTitle());
		} else {
			if(libraryDao.insert(libraryInfo)){
				Log.e(TAG, "insert success!");
				// Appends to the adapter in place instead of reloading from the DAO.
				opdsLibrariesAdapter.add(libraryInfo);
				opdsLibrariesAdapter.notifyDataSetChanged();
			}else{
				Log.e(TAG, "insert failed!");
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (noNetwork()) return;
		OpdsLibraryInfo library = opdsLibrariesAdapter.getItem(position);
		Intent intent = new Intent(this, OpdsSiteActivity.class);
		// Passed as an extra, so OpdsLibraryInfo must be Serializable or Parcelable for this
		// overload to compile.
		intent.putExtra("library", library);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);	
	}

	protected boolean noNetwork() {
		boolean hasNetwork = NetUtil.checkNetwork(context);
		if(!hasNetwork) {
			ToastManager.showNoNetWorkMessage(context);
		}
		return !hasNetwork;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The uuid comes from the row view's holder. For the three built-in sources no items are
		// added, so they offer no edit or delete.
		OpdsLibrariesAdapter.ViewHolder holder = (OpdsLibrariesAdapter.ViewHolder) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag();
		// 内置书源不允许编辑或删除
		if(holder.uuid.equals(Md5Util.strToMd5("http://www.shucang.org/s")) 
				|| holder.uuid.equals(Md5Util.strToMd5("http://epub.library-one.example/lucicat.php"))
				|| holder.uuid.equals(Md5Util.strToMd5("http://epubrss.library-two.example/lucicat.php"))	) {
		} else {
			menu.add(Menu_Item0, Menu_Item_EDIT, 1, R.string.opds_edite);
			menu.add(Menu_Item0, Menu_Item_DELETE, 2, R.string.opds_delete);
			menu.add(Menu_Item0, Menu_Item_CANCEL, 3, R.string.opds_cance);
		}		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The list position is used as the adapter index for both the edit and the delete case.
		int position = info.position;
		switch (item.getItemId()) {
		case Menu_Item_EDIT:
			showLibraryEditAlert(opdsLibrariesAdapter.getItem(position), position);
			break;
		case Menu_Item_DELETE:
			// After deleting, the whole adapter is reloaded from the DAO rather than removing one
			// row.
			libraryDao.delete(opdsLibrariesAdapter.getItem(position).getUuid());
			clearAndUpdateOpdsLibraryAdapter();
			StatWrapper.onRemoveOpds(this);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Same dialog layout as add, but prefilled with the current title and URL and with the hints
	 * cleared.
	 */
	protected void showLibraryEditAlert(final OpdsLibraryInfo opdsLibraryInfo, final int position) {
		View view = getDialogView();
		((TextView) view.findViewById(R.id.tvTitle)).setText("编辑书源");
		TextView tvLabel1 = (TextView) view.findViewById(R.id.label1);
		TextView tvLabel2 = (TextView) view.findViewById(R.id.label2);
		tvLabel1.setText("书源名:");
		tvLabel2.setText("书源网址:");
		final EditText etTitle = (EditText) view.findViewById(R.id.myedit1);
		final EditText etLink = (EditText) view.findViewById(R.id.myedit2);
		etTitle.setHint(null);
		etLink.setHint(null);
		etTitle.setText(opdsLibraryInfo.getTitle());
		etLink.setText(opdsLibraryInfo.getMainUrl());
		etLink.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		final Dialog dialog = createDialog();
		view.findViewById(R.id.btn_no)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		view.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnLibraryEditYesOnClick(opdsLibraryInfo, etTitle, etLink, dialog);
			}
		});

		setDialogView(view, dialog);
		dialog.show();
	
	}

	/**
	 * Uses the same validation and toasts as btnAddOpdsOnClick, then hands valid input to
	 * changeOpdsItem.
	 */
	private void btnLibraryEditYesOnClick(OpdsLibraryInfo opdsLibraryInfo,  EditText etTitle, 
			EditText etLink, Dialog dialog) {
		String name = etTitle.getText().toString();
		String link = etLink.getText().toString();
		L.i(TAG, "name:"+name);
		L.i(TAG, "link:"+link);
		if (name != null && !name.equals("") && StringHelper.isValidateUrl(link)) {
			changeOpdsItem(name, link, opdsLibraryInfo);
			dialog.dismiss();
		} else {
			if (name != null && !name.equals("")) {
				if (link == null || link.equals("")) {
					ToastManager.showTextToast(context, "链接不能为空");
				} else if (!StringHelper.isValidateUrl(link)) {
					ToastManager.showTextToast(context, "链接为无效链接,请输入以http开头的有效链接");
				}
			} else {
				ToastManager.showTextToast(context, "标题不能为空");
			}
		}	
	}

	/**
	 * Builds a new record that keeps the old summary and order. If the link is unchanged, only a
	 * changed title is written. A new link is refused if its hash already exists; otherwise the
	 * old row is deleted and the new one is inserted only when the delete returned true. The built
	 * record is returned even when nothing was stored.
	 */
	protected OpdsLibraryInfo changeOpdsItem(String name, String link, OpdsLibraryInfo oldLibraryInfo) {
		OpdsLibraryInfo libraryInfo = new OpdsLibraryInfo();
		libraryInfo.setSummary(oldLibraryInfo.getSummary());
		libraryInfo.setOrder(oldLibraryInfo.getOrder());
		libraryInfo.setTitle(name);
		libraryInfo.setMainUrl(link);
		libraryInfo.setUuid(Md5Util.strToMd5(link));
		if(link.equals(oldLibraryInfo.getMainUrl())) {
			// Example: same URL with title "A" renamed to "B" calls updateTitle; renaming "A" to
			// "A" writes nothing.
			if(!oldLibraryInfo.getTitle().equals(name)){
				libraryDao.updateTitle(libraryInfo);
				clearAndUpdateOpdsLibraryAdapter();
			}
		} else {
			if(libraryDao.exist(libraryInfo.getUuid())) {
				ToastManager.showTextToast(context, "书源已存在！书源名为：" + libraryDao.get(libraryInfo.getUuid()).getTitle());
			} else if(libraryDao.delete(oldLibraryInfo.getUuid())){
				libraryDao.insert(libraryInfo);
				clearAndUpdateOpdsLibraryAdapter();
			}
		}		
		return libraryInfo;
	}
	
	/**
	 * Replaces the adapter's contents with a fresh getAll result, so positions match the DAO order
	 * again.
	 */
	private void clearAndUpdateOpdsLibraryAdapter() {
		if(opdsLibrariesAdapter != null) {
			opdsLibrariesAdapter.clear();
			opdsLibrariesAdapter.setLibraryList(libraryDao.getAll());
			opdsLibrariesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loginInfoDao != null)
			loginInfoDao.close();
		// The DAO opened in onCreate is closed here; nothing may use it after the activity is
		// destroyed.
		if(libraryDao != null) {
			libraryDao.close();
		}
	}

	@Override
	public void finish() {
		super.finish();	
		// Called after super.finish so the closing animation replaces the default one.
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}

}
