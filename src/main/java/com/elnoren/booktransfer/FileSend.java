/*
 * Sends one book to a peer as a Runnable, with subclasses supplying createConn and closeSocket.
 * run calls sendBook, which writes code 2 and the book JSON, waits for the receiver's 1 (accept)
 * or 2 (refuse), and on acceptance streams the file and expects 12 back. After acceptance it waits
 * a second, opens a new connection, and sendCover writes code 3, the ssid and the cover bytes, or
 * 4 and the ssid when there is no Cover.jpg. A receiver registered in the constructor for
 * "com.elnoren.sendcontrol" cancels on op 11 for this book's ssid until sendEnd unregisters it.
 */
package com.elnoren.booktransfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.other.document.Book;
import com.elnoren.readerex.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * FileSend never assigns dis or dos, so they must be set by other code before run starts.
 */
public abstract class FileSend implements Runnable{
	private static final String TAG="FileSend";
	protected NotificationManager nm;
	protected Context mContext;
	protected File mFile;
	protected Book mBook;
	protected DataInputStream dis;
	protected DataOutputStream dos;
	private ProgressInfo pInfo;//发送进度信息
	/**
	 * Listens for cancel requests; unregistered only in sendEnd.
	 */
	private BroadcastReceiver bcr;
	protected FileSend() {
		super();
	}

	/**
	 * A blank bookPath is filled from the shelf's copy of the book before anything reads it.
	 */
	protected FileSend(Book mBook,Context mContext) {
		super();
		this.mContext = mContext;
		this.mBook = mBook;
		if(mBook.bookPath==null||"".equals(mBook.bookPath.trim())){
			File mFile=UtilBookshelf.getBookFile(mBook);
			mBook.bookPath=mFile.getAbsolutePath();
		}
		pInfo=new ProgressInfo();
		pInfo.setSsid(this.mBook.ssid);
		pInfo.setBookTitle(this.mBook.title);
		pInfo.setTransfer_direction(0);
		nm=(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter itf=new IntentFilter();
		itf.addAction("com.elnoren.sendcontrol");
		bcr=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action=intent.getAction();
				Log.d(TAG, "action:"+action);
				if("com.elnoren.sendcontrol".equals(action)){
					Bundle myBundle=intent.getExtras();
					int op=myBundle.getInt("op", -1);
					int ssid=myBundle.getInt("ssid", -1);
					// Every live FileSend hears the same action, so only a matching ssid cancels
					// this transfer.
					if(FileSend.this.mBook.ssid==ssid&&op==11){
						cancelSend();
					}
				}
			}
		};
		mContext.registerReceiver(bcr, itf);
	}

	@Override
	public void run() {
		Log.d(TAG, "run......");
		// Without streams the thread exits without notifying or unregistering the receiver.
		if(dis!=null&&dos!=null){
			try {
				boolean isAccept=sendBook();
				if(isAccept){
					// sendBook has already closed the first connection; the cover goes over a new
					// one opened one second later.
					Thread.sleep(1000);
					createConn();
					sendCover();
				}
			} catch (Exception e) {
				e.printStackTrace();
				notifyFail();
				sendEnd();
			}
		}
	}

	public abstract void createConn() throws Exception;

	public abstract void closeSocket();

	/**
	 * Returns false only on reply 2. A reply other than 1 or 2 sends no file yet still returns
	 * true, so run goes on to the cover.
	 */
	protected boolean sendBook() throws Exception{
		boolean isAccept=true;
		// Code 2 announces a book; writeUTF limits the JSON to 65535 encoded bytes.
		dos.writeInt(2);
		String book=BookJsonUtil.toJsonString(mBook);
		dos.writeUTF(book);
		// Blocks until the other side calls acceptBookFile (1) or refuseBook (2).
		int isCanAccept=dis.readInt();
		if(isCanAccept==1){
			mFile=new File(mBook.bookPath);
			long fileLen=mFile.length();
			// The length goes first so FileNotification.acceptBookFile knows when to stop reading.
			dos.writeLong(fileLen);
			pInfo.setBookSize((int) fileLen);
			byte[] bytes=new byte[1000];
			int bl=0;
			FileInputStream fis=new FileInputStream(mFile);
			try{
			long progress=0;
			int temp=0;
			notifySending();
			Intent intent=new Intent();
			intent.setAction("com.elnoren.showtransferprogress");
			Bundle myBundle=new Bundle();
			myBundle.putInt("op", 13);
			myBundle.putSerializable("pInfo", pInfo);
			do{
				bl=fis.read(bytes);
				if(bl==-1){
					break;
				}else{
					dos.write(bytes, 0, bl);
					progress=progress+bl;
					// Same cadence as the receiver: a broadcast on reads 1, 13, 25 and so on.
					if(temp%12==0){
						pInfo.setCurProgress((int) progress);
						intent.putExtras(myBundle);
						mContext.sendBroadcast(intent);
					}
					temp++;
				}
			}while(bl!=-1);
			}finally{
				fis.close();
			}
			// Waits for the receiver to confirm it read fileLen bytes and moved the file into
			// place.
			int isSuccess=dis.readInt();
			if(isSuccess==12)
				Log.d(TAG, "sendFileOver...");
			else
				throw new Exception("accept fail!");
		}else if(isCanAccept==2){
			notifyFail();
			sendEnd();
			isAccept=false;
		}
		closeSocket();
		return isAccept;
	}

	private void notifySending(){
		Intent intent=new Intent();
		intent.setAction("com.elnoren.booktransfer.TransferProgressActivity");
		PendingIntent pi=PendingIntent.getActivity(mContext, mBook.ssid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification baseNF = new Notification();  
		baseNF.defaults = Notification.DEFAULT_ALL;
		baseNF.flags = Notification.FLAG_AUTO_CANCEL;
		baseNF.icon = R.drawable.bookicon; 
		baseNF.tickerText=mContext.getString(R.string.click_show_send_progress,mBook.title);
		baseNF.setLatestEventInfo(mContext, mContext.getString(R.string.book_send), 
				mContext.getString(R.string.click_show_send_progress,mBook.title), pi);
		nm.notify(mBook.ssid,baseNF);
	}

	/**
	 * The cover's length is not sent; the receiver reads until end of stream, which comes when
	 * sendOver closes the connection, so that close is part of the protocol.
	 */
	protected void sendCover() throws IOException{
		File parentFile=mFile.getParentFile();
		File mCoverFile=new File(parentFile,"Cover.jpg");
		byte[] bytes=new byte[1000];
		int bl=0;
		FileInputStream fis;
		if(mCoverFile.isFile()){
			dos.writeInt(3);
			dos.writeInt(mBook.ssid);
			fis=new FileInputStream(mCoverFile);
			try{
			long coverLen=mCoverFile.length();
			Log.d(TAG, "coverSize:"+coverLen);
			do{
				bl=fis.read(bytes);
				if(bl==-1)
					break;
				dos.write(bytes, 0, bl);
			}while(bl!=-1);
			}finally{
				fis.close();
			}
		}else{
			// Code 4 with the ssid tells the receiver there is no cover.
			dos.writeInt(4);
			dos.writeInt(mBook.ssid);
		}
		sendOver();
	}

	protected void sendOver(){
		notifyOver();
		sendEnd();
	}

	/**
	 * Op 12 removes this book's row from TransferProgressActivity.
	 */
	public void notifyOver(){
		Notification baseNF = new Notification();  
		baseNF.defaults = Notification.DEFAULT_ALL;
		baseNF.flags = Notification.FLAG_AUTO_CANCEL;
		baseNF.icon = R.drawable.bookicon; 
		baseNF.tickerText=mContext.getString(R.string.file_send_over,mBook.title);
		Intent it = new Intent();
		PendingIntent pi = PendingIntent.getActivity(mContext,mBook.ssid, it, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		baseNF.setLatestEventInfo(mContext,mContext.getString(R.string.send_over), 
				mContext.getString(R.string.file_send_over,mBook.title), pi);
		nm.notify(mBook.ssid,baseNF);
		Intent intent=new Intent();
		intent.setAction("com.elnoren.showtransferprogress");
		Bundle myBundle=new Bundle();
		myBundle.putSerializable("pInfo", pInfo);
		myBundle.putInt("op", 12);
		intent.putExtras(myBundle);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Op 14 also removes the row; the notice replaces the sending notice through the shared ssid
	 * id.
	 */
	public void notifyFail(){
		Notification baseNF = new Notification();  
		baseNF.defaults = Notification.DEFAULT_ALL;
		baseNF.flags = Notification.FLAG_AUTO_CANCEL;
		baseNF.icon = R.drawable.bookicon; 
		baseNF.tickerText=mContext.getString(R.string.file_send_fail,mBook.title);
		Intent it = new Intent();
		PendingIntent pi = PendingIntent.getActivity(mContext,mBook.ssid, it, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		baseNF.setLatestEventInfo(mContext,mContext.getString(R.string.send_fail), 
				mContext.getString(R.string.file_send_fail,mBook.title), pi);
		nm.notify(mBook.ssid,baseNF);
		Intent intent=new Intent();
		intent.setAction("com.elnoren.showtransferprogress");
		Bundle myBundle=new Bundle();
		myBundle.putSerializable("pInfo", pInfo);
		myBundle.putInt("op", 14);
		intent.putExtras(myBundle);
		mContext.sendBroadcast(intent);
	}

	protected void closeConn(){
		if(dis!=null)
			try {
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if(dos!=null)
			try {
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver no longer registered,
	 * which the catch absorbs.
	 */
	protected void sendEnd(){
		Log.d(TAG, "sendEnd......");
		if(bcr!=null)
			try {
				mContext.unregisterReceiver(bcr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		closeSocket();
	}
	/**
	 * Runs inside onReceive; closes the transfer's connection, then opens a new one to write code
	 * 5 followed by the ssid.
	 */
	private void cancelSend(){
		closeSocket();
		try {
			Thread.sleep(500);
			createConn();
			dos.writeInt(5);
			dos.writeInt(mBook.ssid);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			closeSocket();
		}
	}

}
