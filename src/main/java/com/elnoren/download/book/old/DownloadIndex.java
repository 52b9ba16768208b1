/*
 * Keeps a book's download progress in a small binary file, dl.index, inside a folder named after
 * the book's ssid under the books folder, and rewrites it periodically on a background task.
 * getIndex reads the header (a long flag, the existing and total counts, then the protocol and
 * cert url strings after offset STATIC_INFO_LEN) and builds a page index or a PDZ index from bit
 * 0x2 of the flag. Both subclasses create the file in createIndex and rewrite it in flush; the PDZ
 * one also appends start/end range pairs. ifNotStartThenStart and shutdown share the shutdown flag
 * with run, which flushes about every five seconds until stopped, then closes and optionally
 * deletes the file.
 */
package com.elnoren.download.book.old;

import android.util.Log;

import com.elnoren.core.util.HBRunnable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @描述 ：下载索引<br>
 */
public abstract class DownloadIndex implements IndexInfo, HBRunnable {
	private static final String TAG = DownloadIndex.class.getSimpleName();
	/** 默认分配线程数量 */
	private final static int DEFAULT_NUM_THREAD = 1;
	/**
	 *   1：普通文档，存储每一页信息<br>
	 *   0：大文件，可以使用多线程分载
	 */
	final static int DL_TYPE_MASK = 0x00000002;
	public final static int DL_TYPE_PAGE = 0x00000001;
	public final static	 int DL_TYPE_PDZ = 0x00000000;

	
	String bookProtocol;
	String certurl;
	
	/**
	 * Counts pages for a page index and bytes for a PDZ index, as the subclass getters report it.
	 */
	int totalCount;
	AtomicInteger existCount;
	
	File findex;
	File booksFolder;
	RandomAccessFile indexRW;
	/**
	 * Bit 0x2 marks a page index and bit 0x1 is the PDZ accept-range flag; written as the file's
	 * first eight bytes.
	 */
	long flag = 0L;
	ExecutorService executor;
	
	/**
	 * True means no task is running; it starts true so the first ifNotStartThenStart submits this
	 * object.
	 */
	volatile boolean shutdown = true;
	boolean clear = false;
	
	@Override
	public int getPriority() {
		return 5;
	}
	@Override
	public boolean isDaemon() {
		return true;
	}
	
	/**
	 * Synchronized with shutdown so a start racing a stop cannot submit the task twice; executor
	 * must be set first.
	 */
	synchronized void ifNotStartThenStart() {
		if (shutdown) {
			shutdown = false;
			executor.execute(this);
		}
	}
	
	void shutdown() {
		shutdown(false);
	}
	
	/**
	 * Only the first stop after a start records clear; a call while already stopped leaves it
	 * unchanged. run notices the volatile flag within one 500 ms sleep.
	 */
	synchronized void shutdown(boolean clear) {
		if (shutdown == false) {
			shutdown = true;
			this.clear = clear;
		}
	}
	
	@Override
	public void run() {
		int d;
		while (!shutdown) {
			d = 0;
			// Ten 500 ms sleeps give about five seconds between flushes, while a stop is noticed
			// after at most one sleep; the break still falls through to one last flush.
			while (d < 10) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				if (shutdown) {
					break;
				}
				d++;
			}
			try {
				if (indexRW != null) {
					flush();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		// Reached only after shutdown is set, so the running task itself closes the file after its
		// final flush.
		try {
			release(clear);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	void release(boolean clear) throws IOException {
		if(indexRW!=null){
			indexRW.close();
		}
		if(clear){
			findex.delete();
		}
	}
	public void setBooksFolder(File booksFolder) {
		this.booksFolder = booksFolder;
	}	
	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}
	@Override
	public void setBookProtocol(String bookProtocol) {
		this.bookProtocol = bookProtocol==null? "" : bookProtocol;
	}
	public void setBookCertUrl(String url) {
		this.certurl = url==null? "" : url;
	}
	
	@Override
	public String getBookProtocol() {
		return bookProtocol;
	}
	abstract void createIndex(int ssid) throws IOException;
	abstract void flush() throws IOException;
	
	/**
	 * Returns null if the folder, the file or any header read is missing or fails. With open true
	 * the returned index keeps the file open for later flushes; otherwise the file is closed
	 * before returning.
	 */
	public static DownloadIndex getIndex(File booksFolder, int ssid, boolean open) {
		File folder = new File(booksFolder, String.valueOf(ssid));
		if (!folder.exists()) {
			return null;
		}
		File index = new File(folder, "dl.index");
		if(!index.exists()){
			return null;
		}
		RandomAccessFile indexRW = null;
		try {
			indexRW = new RandomAccessFile(index, "rw");
		} catch (FileNotFoundException e) {
			return null;
		}
		
		boolean ok = false;
		try{
			long flag;
			AtomicInteger exist;
			int total;
			
			try {
				// Reads the same layout flush writes: flag, existing count, total count.
				flag = indexRW.readLong();
				exist = new AtomicInteger(indexRW.readInt());
				total = indexRW.readInt();
			} catch (IOException e) {
				return null;
			}
			
			try {
				// Skips the reserved header area to reach the two UTF strings.
				indexRW.seek(STATIC_INFO_LEN);
			} catch (IOException e) {
				return null;
			}
			
			String bookProtocol, certurl;
			try {
				bookProtocol = indexRW.readUTF();	
				certurl = indexRW.readUTF();
			} catch (IOException e) {
				return null;
			}
			
			DownloadIndex downloadIndex = null;

			// Only bit 0x2 of flag is tested, which a page index sets; a result of zero selects the
			// PDZ layout with its trailing range pairs.
			int type = (int) flag & DL_TYPE_MASK;
			if (type == DL_TYPE_PDZ) {
				int i = 0;
				DownloadIndex.ThreadRangeInfo[] infos = new DownloadIndex.ThreadRangeInfo[1];
				try {
					// Reads start/end pairs until an exception ends the loop, as at end of file;
					// the exception is swallowed and i becomes sizeofInfo.
					for(;;){
						DownloadIndex.ThreadRangeInfo info = new DownloadIndex.ThreadRangeInfo();
						info.startPosition = new AtomicInteger(indexRW.readInt());
						info.endPosition = indexRW.readInt();
						infos[i++] = info;
					}
				} catch (Exception e) {
				}
				PdzDownloadIndex progressPdzIndexInfo = new PdzDownloadIndex();
				progressPdzIndexInfo.sizeofInfo = i;
				progressPdzIndexInfo.infos = infos;
				downloadIndex = progressPdzIndexInfo;
			} else {
				downloadIndex = new PageDownloadIndex();
			}
			
			downloadIndex.bookProtocol = bookProtocol;
			downloadIndex.certurl = certurl;
			downloadIndex.flag = flag;
			downloadIndex.existCount = exist;
			downloadIndex.totalCount = total;
			downloadIndex.findex = index;
			downloadIndex.booksFolder = booksFolder;
			downloadIndex.indexRW = indexRW;

			ok = true;
			return downloadIndex;
		}finally{
			// Closes the file on any early return, and on success unless open asks to keep it.
			if (!open || !ok) {
				try {
					indexRW.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fixed header size; strings and PDZ ranges start at this offset, so the three header fields
	 * use only its first 16 bytes.
	 */
	static final int STATIC_INFO_LEN = 256;
	
	static class PageDownloadIndex extends DownloadIndex implements PageIndexInfo {
		@Override
		public int getType() {
			return DL_TYPE_PAGE;
		}
		@Override
		public int getTotalPages() {
			return totalCount;
		}
		@Override
		public int getExistPages() {
			return existCount==null? 0 : existCount.get();
		}
		@Override
		void createIndex(int ssid) throws IOException {
			// Closes any previously open file first; an existing dl.index is reused rather than
			// truncated, and flush overwrites its start.
			if(indexRW!=null){
				indexRW.close();
			}
			File folder = new File(booksFolder, String.valueOf(ssid));
			if (!folder.exists()) {
				folder.mkdirs();
			}
			findex = new File(folder, "dl.index");
			if (!findex.exists()) {
				findex.createNewFile();
			}
			indexRW = new RandomAccessFile(findex, "rw");
			
			existCount = new AtomicInteger();
			totalCount = 0;
			// The type is the DL_TYPE_MASK bit; bit 0x1 is the PDZ index's accept-range flag.
			flag |= DL_TYPE_MASK;
			flush();
		}
		
		@Override
		synchronized void flush() throws IOException {
			indexRW.seek(0L);
			indexRW.writeLong(flag);
			indexRW.writeInt(existCount.get());
			indexRW.writeInt(totalCount);
			indexRW.seek(STATIC_INFO_LEN);
			indexRW.writeUTF(bookProtocol);
			indexRW.writeUTF(certurl);
		}
	}
	
	private static class ThreadRangeInfo {
		AtomicInteger startPosition;
		int endPosition;
	}
	
	static class PdzDownloadIndex extends DownloadIndex implements PdzIndexInfo {
		private DownloadIndex.ThreadRangeInfo[] infos = new DownloadIndex.ThreadRangeInfo[DEFAULT_NUM_THREAD];
		private int sizeofInfo;
		private final static long ACCEPT_RANG_MASK = 0x01L;
		
		@Override
		public int getExistBytes() {
			return existCount==null? 0 : existCount.get();
		}
		@Override
		public int getTotalBytes() {
			return totalCount;
		}
		@Override
		public int getType() {
			return DL_TYPE_PDZ;
		}
		@Override
		void createIndex(int ssid) throws IOException {
			// Passes no range support, so no ranges are built and nothing is written until the
			// next flush.
			allocateThreadTask(ssid, 0, false);
		}
		
		private void allocateThreadTask(int ssid, int totalBytesLen, boolean acceptRange) throws IOException {
			if(indexRW!=null){
				indexRW.close();
			}
			File folder = new File(booksFolder, String.valueOf(ssid));
			if (!folder.exists()) {
				folder.mkdirs();
			}
			findex = new File(folder, "dl.index");
			if (!findex.exists()) {
				findex.createNewFile();
			}
			indexRW = new RandomAccessFile(findex, "rw");
			
			existCount = new AtomicInteger();
			totalCount = totalBytesLen;
			
			if(acceptRange){
				flag |= ACCEPT_RANG_MASK;
			}
			// DL_TYPE_PDZ is zero, so this leaves flag unchanged; a PDZ index is marked by bit 0x2
			// staying clear.
			flag |= DL_TYPE_PDZ;
			
			if(acceptRange){
				int startPosition, endPosition, preBytesLeng, threadNum;
				threadNum = DEFAULT_NUM_THREAD;
				// With one thread and 1000 bytes, preBytesLeng is 1001; the first end of 1001 is
				// clamped to 1000, giving range 0 to 1000, and start becomes 1001, not below 1000,
				// so one range results.
				preBytesLeng = totalBytesLen / threadNum + 1;
				startPosition = 0;
				endPosition = preBytesLeng;
				// 当用户下载总长度小于预计长度时 并且 下载线程有剩余时继续下载（以防止多分配线程）
				do {
					if (endPosition > totalBytesLen) {
						endPosition = totalBytesLen;
					}
					DownloadIndex.ThreadRangeInfo info = new DownloadIndex.ThreadRangeInfo();
					info.startPosition = new AtomicInteger(startPosition);
					info.endPosition = endPosition;
					infos[sizeofInfo++] = info;

					startPosition = endPosition + 1;
					endPosition += preBytesLeng;
				} while (startPosition < totalBytesLen);
				flush();
			}
		}
		
		boolean isAcceptRange() {
			return (flag & ACCEPT_RANG_MASK)!=0;
		}
		
		@Override
		synchronized void flush() throws IOException {
			indexRW.seek(0L);
			indexRW.writeLong(flag);
			indexRW.writeInt(existCount.get());
			indexRW.writeInt(totalCount);
			indexRW.seek(STATIC_INFO_LEN);
			indexRW.writeUTF(bookProtocol);
			indexRW.writeUTF(certurl);
			for (int i = 0; i < sizeofInfo; i++) {
				indexRW.writeInt(infos[i].startPosition.get());
				indexRW.writeInt(infos[i].endPosition);
			}
		}
		
	}	
	
}
