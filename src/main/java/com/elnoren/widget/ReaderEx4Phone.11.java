package com.elnoren.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.PdfNoteView;
import java.io.File;
import java.io.FilenameFilter;

import roboguice.activity.RoboActivity;

public class ReaderEx4Phone<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
		View.OnTouchListener, ReaderViewActionListener, ScreenProvider {
	
	private boolean showTwoPages;
	private String nowUserNotePath;
	private String nowUserOldNotePath;

	private int mBookType;
	private int share_note; ///笔记是否是多人共享模式
	private boolean isMyNote; ///是否显示的是我的笔记

	private PdfNoteView				mPdfNoteView;
		
	private NoteListPopupWindow 	mNoteListPopupWindow;
	private ReadNoteListManager	readNoteListManager;
	private ReadCatalogPopupWindow	readCatalogPopupWindow;

	private CurlView mCurlView;
	
	
	
	class NoteHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what){
			
				case 1://跳转到指定页面
				{
					int pageType = msg.arg1;
					int pageNo = msg.arg2;
					
					gotoPage(pageType, pageNo);
					
					if(readCatalogPopupWindow != null){
						readCatalogPopupWindow.dismiss();
					}
				}
				break;
						
				case 0://共享我的笔记
				{
					int share = msg.arg1;
					shareMyNote(share);
				}
				break;
				
				case 2://显示他人的笔记
				{					
					isMyNote = false;					
					if(mPdfNoteView != null)
						mPdfNoteView.setMyNote(isMyNote);
					
					String userName = (String)msg.obj;
					getUserSharedNote(userName);
				}
				break;
				
			case 4://导入用户列表，并根据选择状态显示相应的笔记列表
			{
				cloudUserData(4);
				
				String selUserName = (String)msg.obj;
				// With no selected user name, only the user list is loaded.
				if(selUserName != null && selUserName.length() > 0){
					getShareNoteFromCloud(selUserName);
				}
			}
			break;
			
			case 3://显示我自己的笔记
			{
				// Files are reloaded only when switching back from another user's notes, but the
				// note lists are refreshed either way.
				if(isMyNote == false){
					isMyNote = true;					
					if(mPdfNoteView != null)
						mPdfNoteView.setMyNote(isMyNote);
					
					// Book types 51, 2 and 100 keep notes in two files, a PDF note file and an
					// older note file, so both are reloaded. Other types use one file.
					if(mBookType != 51 
							&& mBookType != 2 
							&& mBookType != 100
							) {
						reloadNoteFile(nowUserNotePath);
					} else {
						reloadPdfNoteFile(nowUserNotePath);
						reloadNoteFile(nowUserOldNotePath);
					}
				}
				
				if(mNoteListPopupWindow != null){
					mNoteListPopupWindow.refreshNoteList();
				}
				if(readNoteListManager != null){
					readNoteListManager.refreshNoteList();
				}
			}
			break;
			}
			
			// Every message is reported as handled, including unknown what values.
			return true;
		}
	}
		
	class CloudNotifyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			
			// A missing type reads as 0 and falls through to the note-file branch below. Types 3
			// and 4 are ignored.
			int cloudNotifyType = bundle.getInt("cloud_notify_type", 0);
			
			if(cloudNotifyType == 1){//云端书签
				// Types 101 and 102 never load the default bookmark.
				if(mBookType != 101 && mBookType != 102){
					getDefaultBookmark();
				}
			} else if(cloudNotifyType == 2){//我的用户列表
				String shareList = bundle.getString("share_list");
				// A missing or empty list leaves both user lists unchanged.
				if(shareList != null && shareList.length() > 0){
					if(mNoteListPopupWindow != null){
						mNoteListPopupWindow.setUserList(shareList);
					}
					if(readNoteListManager != null){
						readNoteListManager.setUserList(shareList);
					}
				}
			} else if(cloudNotifyType == 3){
			} else if(cloudNotifyType == 4){
			} else if(cloudNotifyType == 5){//共享笔记设置项			
				int share_status = bundle.getInt("share_status", 0);
				share_note = share_status;

			} else {
				String noteFile = bundle.getString("note_file");
				int dshare = bundle.getInt("dshare", 0);
				
				if(noteFile != null && noteFile.length() > 0){
					// A note file applies only if it matches the current view: dshare 0 while
					// showing my notes, dshare 1 while showing another user's.
					if((isMyNote && dshare == 0) || (!isMyNote && dshare == 1)){
						if(mBookType != 51 
								&& mBookType != 2 
								&& mBookType != 100
								) {
							reloadNoteFile(noteFile);
						} else {
							String noteFile_ex = bundle.getString("note_ex_file");
							// The extra note file is optional, but the PDF note file is always
							// reloaded.
							if(noteFile_ex != null && noteFile_ex.length() > 0){
								reloadNoteFile(noteFile_ex);
							}
							
							reloadPdfNoteFile(noteFile);
						}
						
						if(mNoteListPopupWindow != null){
							mNoteListPopupWindow.refreshNoteList();
						}
						if(readNoteListManager != null){
							readNoteListManager.refreshNoteList();
						}
					}	
				}
			}
		}		
	}
	

	private class SizeChangedObserver implements CurlView.SizeChangedObserver{
	    @Override
	    public void onSizeChanged(final int w, final int h){
	        if(showTwoPages){
	        	mCurlView.setViewMode(2);
	            mCurlView.setMargins(.00001f, .00001f, .00001f, .00001f);
	            setEpubOutputSize(w / 2, h);
	        }else{
	        	mCurlView.setViewMode(1);
	            mCurlView.setMargins(.00001f, .00001f, .00001f, .00001f);
	            setEpubOutputSize(w, h);
	        }
	        setEpubOutputSize(w, h);
	    }
	}
	
	/**
	 * The match ignores case, so "A.PDG" is accepted.
	 */
	class PdgFilter implements FilenameFilter{
    	public boolean isPdg(String name) {
    		String tempName = name.toLowerCase();
    		return tempName.endsWith(".pdg");
    	}
    	
    	@Override
    	public boolean accept(File dir, String filename) {
			return isPdg(filename);
    	}
	}
}
