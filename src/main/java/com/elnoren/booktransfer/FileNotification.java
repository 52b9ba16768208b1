/*
 * Receives one book from a peer over a TCP or Bluetooth socket and posts the user-facing
 * notifications for it. acceptBookMsg reads the book's JSON description and posts a prompt asking
 * whether to accept. The caller then invokes acceptBookFile, which replies 1 and streams the file
 * into a temporary name under the home folder, or refuseBook, which replies 2. acceptBookCover
 * stores the cover beside the book, and acceptOver adds the book to the shelf. Progress and
 * outcome go out as "com.elnoren.showtransferprogress" broadcasts with op 13, 12 or 14, and every
 * notification for a book uses its ssid as id, so each replaces the previous one.
 */
package com.elnoren.booktransfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.readerex.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

public class FileNotification {
	/**
	 * Op value placed in the bundle of the PendingIntent that starts AcceptFileService from the
	 * accept prompt.
	 */
	public final static int ACCEPT_BOOK=15;
	public static String TAG="FileNotification"; 
	/**
	 * Only one of socket and bs is set, by the matching constructor; closeSocket closes whichever
	 * is non-null.
	 */
	private Socket socket;
	private DataInputStream dis;
	private DataOutputStream dos;
	private BluetoothSocket bs;
	private NotificationManager nm;
	private Service mContext;
	/**
	 * Final local path of the received book, set by acceptBookFile and needed later by
	 * acceptBookCover and acceptOver.
	 */
	private File mFile;
	private Book mBook;
	private BookInfoUtil biu;
	/**
	 * Created in acceptBookMsg and carried in every progress, failure and completion broadcast for
	 * this book.
	 */
	private ProgressInfo pInfo;


	public FileNotification(BookInfoUtil biu,BluetoothSocket bs, Service context) {
		super();
		this.biu = biu;
		this.mContext = context;
		// A failure here is only printed, leaving dis and dos null, which acceptBookMsg checks
		// before reading.
		try {
			initConn(bs);
		} catch (IOException e) {
			e.printStackTrace();
		}
		nm=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public FileNotification(BookInfoUtil biu,Socket socket, Service context) {
		super();
		this.biu = biu;
		this.mContext = context;
		// Same handling as the Bluetooth constructor.
		try {
			initConn(socket);
		} catch (IOException e) {
			e.printStackTrace();
		}
		nm=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Requires mBook, so it runs after acceptBookMsg; ssid is both the request code and the
	 * notification id, so prompts for different books coexist while later notices for the same
	 * book replace this one.
	 */
	public void notifyWhetherAcceptFile(){
		Intent intent=new Intent(mContext,AcceptFileService.class);
		Bundle myBundle=new Bundle();
		myBundle.putInt("op", ACCEPT_BOOK);
		myBundle.putSerializable("book", mBook);
		intent.putExtras(myBundle);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code, so the service always gets this book.
		PendingIntent pi=PendingIntent.getService(mContext, mBook.ssid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification baseNF = new Notification();  
		baseNF.defaults = Notification.DEFAULT_ALL;
		baseNF.flags = Notification.FLAG_AUTO_CANCEL;
		baseNF.icon = R.drawable.bookicon; 
		baseNF.tickerText=mContext.getString(R.string.file_accept_tip,mBook.title);
		baseNF.setLatestEventInfo(mContext, mContext.getString(R.string.file_accept), 
				mContext.getString(R.string.file_accept_tip,mBook.title),  
				pi);
		// Clearing the notification declines the book.
		Intent decline=new Intent("com.elnoren.acceptcontrol").putExtra("op", 11).putExtra("ssid", mBook.ssid);
		// Op 11 with the ssid is the same broadcast that TransferProgressActivity.cancelAccept
		// sends.
		baseNF.deleteIntent=PendingIntent.getBroadcast(mContext, mBook.ssid, decline, PendingIntent.FLAG_UPDATE_CURRENT);
		nm.notify(mBook.ssid,baseNF);
	}

	/**
	 * Must follow acceptBookMsg, which sets mBook and pInfo. The sender's bookPath
	 * "/sdcard/books/novel.epub" gives fileName "novel.epub" and folder "novel", so the book lands
	 * at homeFolder/novel/novel.epub; a name with no dot uses the whole name as the folder.
	 */
	public void acceptBookFile(){
		Log.d("bookPath", (mBook.bookPath==null)+"");
		String fileName=mBook.bookPath.substring(mBook.bookPath.lastIndexOf(File.separator)+1);
		int dot=fileName.lastIndexOf(".");
		String filePath=dot<0?fileName:fileName.substring(0, dot);
		File destDir=new File(ConstantModule.homeFolder,filePath);
		File destFile=new File(destDir,fileName);
		// Canonical paths are compared; a bookPath ending in "/.." gives fileName "..", folder
		// ".", and homeFolder/./.. resolves above homeFolder, so the transfer stops before any
		// reply is written.
		if(!isWithin(destDir.getParentFile(),destFile)){
			Log.d(TAG, "invalid bookPath:"+mBook.bookPath);
			notifyFail();
			closeSocket();
			return;
		}
		if(!destDir.isDirectory()){
			destDir.mkdirs();
		}
		mFile=destFile;
		// Bytes go to a _tmp file first, so an interrupted transfer never leaves a partial file
		// under the final name; a leftover _tmp from an earlier attempt is removed.
		File mFile_tmp=new File(destDir,fileName+"_tmp");
		if(mFile_tmp.isFile())
			mFile_tmp.delete();
		FileOutputStream fos=null;
		try {
			// Reply 1 makes FileSend.sendBook write the length as a long and then the raw bytes.
			dos.writeInt(1);
			long fileSize=dis.readLong();
			fos=new FileOutputStream(mFile_tmp);
			byte[] bytes=new byte[1000];
			int bl=0;
			long progress=0;
			int temp=0;
			notifyAccepting();
			pInfo.setBookSize((int) fileSize);
			Intent intent=new Intent();
			intent.setAction("com.elnoren.showtransferprogress");
			Bundle myBundle=new Bundle();
			myBundle.putInt("op", 13);
			myBundle.putSerializable("pInfo", pInfo);
			// Loops until exactly fileSize bytes have arrived; an end of stream before that
			// throws, so the catch reports failure and the temp file is never renamed.
			do{
				bl=dis.read(bytes);
				if(bl==-1)
					throw new IOException("accept error data");
				fos.write(bytes, 0, bl);
				progress=progress+bl;
				// Broadcasts on reads 1, 13, 25 and so on, every twelfth chunk, reusing one bundle
				// whose pInfo is updated just before each send.
				if(temp%12==0){
					pInfo.setCurProgress((int) progress);
					intent.putExtras(myBundle);
					mContext.sendBroadcast(intent);
				}
				temp++;
				if(progress>fileSize)
				Log.d(TAG, "progress:"+progress+";fileSize:"+fileSize);
			}while(progress!=fileSize);
			Log.d(TAG,"acceptFileOver...");
			// An existing book at the final path is deleted so renameTo can take its place.
			if(mFile.isFile())
				mFile.delete();
			mFile_tmp.renameTo(mFile);
			// bookPath now names the local copy, which acceptOver imports.
			mBook.bookPath=mFile.getAbsolutePath();
			// FileSend.sendBook expects exactly 12 here; any other value makes it report failure.
			dos.writeInt(12);//告诉发送方发送完毕
		}catch (IOException e) {
			e.printStackTrace();
			notifyFail();
		}finally {
			if (fos != null) 
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			// The connection closes on success too; the sender delivers the cover over a new
			// connection.
			closeSocket();
		}
	}
	
	/**
	 * True only when file's canonical path starts with base's canonical path plus a trailing
	 * separator, so "/a/b" does not match "/a/bc/x". A null base or an IOException while resolving
	 * gives false.
	 */
	private static boolean isWithin(File base, File file) {
		if (base == null)
			return false;
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Replaces the accept prompt, through the shared ssid id, with a notice whose tap opens the
	 * progress screen by an action string.
	 */
	private void notifyAccepting() {
		Intent intent=new Intent();
		intent.setAction("com.elnoren.booktransfer.TransferProgressActivity");
		PendingIntent pi=PendingIntent.getActivity(mContext, mBook.ssid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification baseNF = new Notification();  
		baseNF.defaults = Notification.DEFAULT_ALL;
		baseNF.flags = Notification.FLAG_AUTO_CANCEL;
		baseNF.icon = R.drawable.bookicon; 
		baseNF.tickerText=mContext.getString(R.string.click_show_accept_progress,mBook.title);
		baseNF.setLatestEventInfo(mContext, mContext.getString(R.string.file_accept), 
				mContext.getString(R.string.click_show_accept_progress,mBook.title), pi);
		nm.notify(mBook.ssid,baseNF);
	}

	/**
	 * Reads the one writeUTF string written by FileSend.sendBook, builds mBook and a ProgressInfo
	 * with direction 1 (FileSend uses 0), then posts the prompt. The connection stays open for the
	 * later reply; any failure, including a parse error, closes it.
	 */
	public void acceptBookMsg(){
		Log.d(TAG, "start acceptBookMsg()...");
		if(dos!=null&&dis!=null){
			String str;
			try {
				str=dis.readUTF();
				Book book=BookJsonUtil.fromJsonString(str);
				setmBook(book);
				pInfo=new ProgressInfo();
				pInfo.setSsid(mBook.ssid);
				pInfo.setBookTitle(mBook.title);
				pInfo.setTransfer_direction(1);
				notifyWhetherAcceptFile();
			} catch (Exception e) {
				e.printStackTrace();
				closeSocket();
			}
			Log.d(TAG, "end acceptBookMsg()...");
		}else
			closeSocket();
	}

	/**
	 * Requires mFile from acceptBookFile on this instance. The sender sends no cover length, so
	 * reading stops only at end of stream, when the sender closes its connection; the cover goes
	 * through Cover.jpg_tmp to Cover.jpg.
	 */
	public void acceptBookCover(){
		File mCoverFile=new File(mFile.getParentFile(),"Cover.jpg");
		File mCoverFile_tmp=new File(mFile.getParentFile(),"Cover.jpg_tmp");
		FileOutputStream fos=null;
		try {
			fos=new FileOutputStream(mCoverFile_tmp);
			byte[] bytes=new byte[1000];
			int bl=0;
			do{
				bl=dis.read(bytes);
				if(bl==-1)
					break;
				fos.write(bytes, 0, bl);
			}while(bl!=-1);
			if(mCoverFile.isFile())
				mCoverFile.delete();
			mCoverFile_tmp.renameTo(mCoverFile);
		}catch (IOException e) {
			e.printStackTrace();
			closeSocket();
		}
		if (fos != null) 
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		acceptOver();
	}

	/**
	 * notifyOver also calls closeSocket, so the connection is closed twice on this path.
	 */
	public void acceptOver(){
		biu.importBooks2Shelf(mBook,mFile);
		notifyOver(mFile);
		closeSocket();
	}

	/**
	 * Closing is the whole cancellation; no reply code is written.
	 */
	public void cancelAccept(){
		closeSocket();
	}

	/**
	 * Writes 2 (declined) in place of acceptBookFile's 1.
	 */
	public void refuseBook(){
		try {
			// FileSend.sendBook reads 2 as a refusal, posts its failure notice and ends.
			dos.writeInt(2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		closeSocket();
	}

	/**
	 * Replaces any earlier notice for this book and broadcasts op 14 so TransferProgressActivity
	 * removes the book's row.
	 */
	private void notifyFail(){
		Notification baseNF = new Notification();  
		baseNF.defaults = Notification.DEFAULT_ALL;
		baseNF.flags = Notification.FLAG_AUTO_CANCEL;
		baseNF.icon = R.drawable.bookicon; 
		baseNF.tickerText=mContext.getString(R.string.file_accept_fail,mBook.title);
		Intent it = new Intent();
		PendingIntent pi = PendingIntent.getActivity(mContext,mBook.ssid, it, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		baseNF.setLatestEventInfo(mContext,mContext.getString(R.string.accept_fail), 
				mContext.getString(R.string.file_accept_fail,mBook.title), pi);
		nm.notify(mBook.ssid,baseNF);
		Intent intent=new Intent();
		intent.setAction("com.elnoren.showtransferprogress");
		Bundle myBundle=new Bundle();
		myBundle.putSerializable("pInfo", pInfo);
		myBundle.putInt("op", 14);
		intent.putExtras(myBundle);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Tapping the notice opens the received file; op 12 removes the book's row from the progress
	 * screen.
	 */
	private void notifyOver(File outputFile) {
		Intent intent=getOpenFileIntent(outputFile);
		PendingIntent pi=PendingIntent.getActivity(mContext, mBook.ssid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification baseNF = new Notification();  
		baseNF.defaults = Notification.DEFAULT_ALL;
		baseNF.flags = Notification.FLAG_AUTO_CANCEL;
		baseNF.icon = R.drawable.bookicon; 
		baseNF.tickerText=mContext.getString(R.string.file_accept_over,mBook.title);
		baseNF.setLatestEventInfo(mContext, mContext.getString(R.string.accept_over), 
				mContext.getString(R.string.file_accept_over,mBook.title),  
				pi);
		nm.notify(mBook.ssid,baseNF);
		closeSocket();
		Intent myintent=new Intent();
		myintent.setAction("com.elnoren.showtransferprogress");
		Bundle myBundle=new Bundle();
		myBundle.putSerializable("pInfo", pInfo);
		myBundle.putInt("op", 12);
		myintent.putExtras(myBundle);
		mContext.sendBroadcast(myintent);
	}

	private Intent getOpenFileIntent(File fileFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri=Uri.fromFile(fileFile);
		intent.setDataAndType(uri, "application/epub");
		// The explicit component sends the file to com.elnoren.widget.ReaderEx instead of letting
		// the system choose an app.
		ComponentName comp=new ComponentName(mContext, "com.elnoren.widget.ReaderEx");
		intent.setComponent(comp);
		return intent; 
	}

	public Book getmBook() {
		return mBook;
	}

	public void setmBook(Book mBook) {
		this.mBook = mBook;
	}

	private void closeConn(){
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
	 * Streams are closed before the socket; each close failure is printed and ignored.
	 */
	public void closeSocket(){
		closeConn();
		if(bs!=null)
			try {
				bs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if(socket!=null)
			try {
				socket.close();
				Log.d(TAG, "closeSocket()...");
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Data streams let ints, longs and UTF strings match what FileSend writes.
	 */
	public void initConn(Socket socket)throws IOException{
		this.socket=socket;
		dis=new DataInputStream(socket.getInputStream());
		dos=new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Bluetooth counterpart; sets bs and leaves socket as it was.
	 */
	public void initConn(BluetoothSocket bs) throws IOException{
		this.bs=bs;
		dis=new DataInputStream(bs.getInputStream());
		dos=new DataOutputStream(bs.getOutputStream());
	}

}
