/*
 * Imports a set of chosen book files into the shelf database as an asynchronous task. Before it
 * runs, callers must supply the shelf and book DAOs and the file collection through the setters;
 * the listener is optional and receives the pre, post and progress callbacks. doInBackground walks
 * the collection and classifies each entry with getBookType. openBook then builds a Book through
 * getBookInfo, inserts or updates it by ssid and moves any cached folder into place. Each file
 * that yields a Book is flagged as imported and published as progress.
 */
package com.elnoren.bookshelf.imports;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.gartetor.util.BitmapUtil;
import com.elnoren.bookshelf.util.IniReader;
import com.elnoren.util.Md5Util;
import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.util.EpubParser;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public class ImportBooksTask extends MyAsyncTask<Void, ImportFileInfo, Void> {

    private Context context;
    private EpubParser epubParser;
    private IShelfDao shelfDao;
    private IBookDao bookDao;
    private Collection<ImportFileInfo> selectedFiles;
    private AsyncTaskListener listener;

    public ImportBooksTask(Context _context) {
        super();
        epubParser = new EpubParser(_context);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        importBooks2Shelf(selectedFiles);
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onPreExecute();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onPostExecute(result);
        }
    }

    @Override
    protected void onProgressUpdate(ImportFileInfo... values) {
        super.onProgressUpdate(values);
        // Only the first published entry is forwarded; importBooks2Shelf publishes one file per
        // call.
        if (values != null && values.length > 0 && listener != null) {
            listener.onUpdateProgress(values[0]);
        }
    }

    private void importBooks2Shelf(Collection<ImportFileInfo> selectedFiles) {

        // A type of -1 means the entry has no recognised extension and is not a folder holding
        // .pdg files, so it is skipped without notice.
        for (ImportFileInfo file : selectedFiles) {
            int bookType = getBookType(file);

            if (bookType > -1) {
                Book book = openBook(file, bookType);
                if (book != null) {
                    // FileAdapter reads isImported to hide the checkbox and show the state label
                    // for such files.
                    file.setImported(true);
                    publishProgress(new ImportFileInfo[] { file });
                }
            }
        }
    }

    /**
     * Returns null when no Book could be built; otherwise the ssid decides between inserting a new
     * shelf row and updating the existing book.
     */
    public Book openBook(File bookFile, int bookType) {
        Book book = getBookInfo(bookFile, bookType);
        if (book != null) {
            if (!shelfDao.isExist(book.getSsid())) { // 插入操作
                shelfDao.insert(book);
            } else { // 更新操作
                bookDao.update(book);
            }
        } else {
            return null;
        }

        // Data cached for this book under homeFolder, in a folder named by the MD5 of its path, is
        // moved into the book's own directory. This happens only when that directory does not
        // exist yet, so existing data is not overwritten.
        String bookPath = book.getBookPath();
        String bookMd5 = Md5Util.strToMd5(bookPath);
        File tmpBookFolder = new File(ConstantModule.homeFolder.getAbsolutePath() + File.separator + bookMd5);
        Log.e("folder test", "tmpBookFolder" + tmpBookFolder);
        File bookFolder = UtilBookshelf.getBookDirectory(book);
        if (!bookFolder.exists()) {
            if (tmpBookFolder.exists()) {
                tmpBookFolder.renameTo(bookFolder);
            }
        }
        return book;
    }

    /**
     * Dispatches on the number from getBookType. Types 0 and 5 read metadata with PdzReader, 1
     * parses the epub and saves its cover, 2 and 4 use the file name, and 3 reads a page folder;
     * any other value returns null.
     */
    public Book getBookInfo(File bookFile, int bookType) {
        Book book = null;
        if (bookType == 0) {
            book = getPdzBookInfo(bookFile);
            if (book == null) {
                return null;
            }
        } else if (bookType == 1) {
            Book epubBook = epubParser.getBookInfo(bookFile.getAbsolutePath(), "com/elnoren/other/document/Book");
            book = getEpubBookInfo(epubBook, bookFile);
            Bitmap coverBitmap = null;
            // The cover is written as Cover.jpg into the book directory only when the epub carries
            // cover bytes and those bytes decode to a bitmap.
            if (epubBook.coverData != null) {
                coverBitmap = decodeBitmapByArray(epubBook.coverData);
            }
            if (coverBitmap != null) {
                BitmapUtil.saveBitmap2jpg(UtilBookshelf.getBookDirectory(book), "Cover.jpg", coverBitmap);
            }
        } else if (bookType == 3) {
            book = getPdgBookInfo(bookFile);
        } else if (bookType == 2) {
            book = getPdfBookInfo(bookFile);
        } else if (bookType == 4) {
            book = getTxtBookInfo(bookFile);
        } else if (bookType == 5) {
            book = getPdzxBookInfo(bookFile);
        }
        return book;
    }

    /**
     * Decodes the full image at 32 bits per pixel; BitmapFactory returns null for bytes it cannot
     * decode, which the caller treats as no cover.
     */
    private Bitmap decodeBitmapByArray(byte[] imgData) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int imgLen = imgData.length;
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPurgeable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeByteArray(imgData, 0, imgLen, options);
    }

    /**
     * Fingerprints a book by the MD5 of at most its first 1024 bytes, as a hex string without
     * leading zeros, so files that share that prefix get the same value. Returns null if the file
     * cannot be read or hashed.
     */
    public String getBookSsid(File bookfile) {
        MessageDigest md;
        String md5Str = null;
        try {
            FileInputStream in = new FileInputStream(bookfile);
            md = MessageDigest.getInstance("MD5");
            byte[] buffer;
            int textLength = 1024;

            if (bookfile.length() > textLength) {
                buffer = new byte[textLength];
            } else {
                textLength = (int) bookfile.length();
                buffer = new byte[textLength];
            }

            in.read(buffer, 0, textLength);

            md.update(buffer, 0, textLength);

            in.close();
            BigInteger bi = new BigInteger(1, md.digest());
            md5Str = bi.toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return md5Str;
    }

    private Book getPdzBookInfo(File bookFile) {
        PdzReader pdzReader = new PdzReader();
        Book bookInfo = pdzReader.getMetaData(bookFile.getAbsolutePath());
        if (bookInfo != null) {
            bookInfo.setBookType(0);
            bookInfo.setBookPath(bookFile.getAbsolutePath());
            bookInfo.setCompleted(1);
        }
        return bookInfo;
    }

    private Book getEpubBookInfo(Book epubBook, File epubFile) {
        Book bookInfo = new Book();
        setBookInfo(bookInfo, epubBook);
        String bookSsid = getBookSsid(epubFile);
        if (bookSsid == null) {
            return null;
        }
        // The hex digest is reduced to an int id with hashCode and Math.abs, so different files
        // can share the same ssid.
        int bookId = Math.abs(bookSsid.hashCode());
        bookInfo.setSsid(bookId);
        bookInfo.setSsid(bookInfo.getSsid());
        bookInfo.setBookType(1);
        bookInfo.setBookPath(epubFile.getAbsolutePath());
        bookInfo.setCompleted(1);
        return bookInfo;
    }

    private Book getTxtBookInfo(File txtFile) {
        Book bookInfo = new Book();
        String tmpFileName = txtFile.getName();
        String bookSsid = getBookSsid(txtFile);
        if (bookSsid == null) {
            return null;
        }
        int bookId = Math.abs(bookSsid.hashCode());
        bookInfo.setSsid(bookId);
        bookInfo.setSsid(bookInfo.getSsid());
        bookInfo.setBookPath(txtFile.getAbsolutePath());
        bookInfo.setBookType(4);
        bookInfo.setTitle(tmpFileName);
        bookInfo.setCompleted(1);
        return bookInfo;
    }

    private Book getPdzxBookInfo(File pdzxFile) {
        PdzReader pdzReader = new PdzReader();
        Book bookInfo = pdzReader.getMetaData(pdzxFile.getAbsolutePath());
        if (bookInfo != null) {
            bookInfo.setBookType(5);
            bookInfo.setBookPath(pdzxFile.getAbsolutePath());
            bookInfo.setCompleted(1);
        }
        return bookInfo;
    }

    private Book getPdgBookInfo(File bookFile) {
        Book bookInfo = null;
        if (bookFile.exists() && bookFile.isDirectory()) {
            File bookInfoFile = new File(bookFile.getAbsolutePath() + File.separator
                    + "bookinfo.dat");
            if (bookInfoFile.exists()) {

                try {
                    bookInfo = new Book();
                    // Metadata comes from the "General Information" section of bookinfo.dat; if
                    // the SS number or page count fails to parse, the whole method returns null.
                    IniReader iniReader = new IniReader(bookInfoFile.getAbsolutePath());
                    String bookName = iniReader.getValue("General Information", "书名");
                    String bookAuthor = iniReader.getValue("General Information", "作者");
                    String pageCount = iniReader.getValue("General Information", "页数");
                    String bookSSid = iniReader.getValue("General Information", "SS号");
                    String publishDate = iniReader.getValue("General Information", "出版日期");
                    // SS numbers shorter than four trimmed characters are replaced by a hash of
                    // the folder path.
                    if (bookSSid == null || bookSSid.trim().length() < 4) {
                        bookInfo.setSsid(Math.abs(bookFile.getAbsolutePath().hashCode()));
                    } else {
                        bookInfo.setSsid(Integer.parseInt(bookSSid));
                    }
                    bookInfo.setTitle(bookName);
                    bookInfo.setAuthor(bookAuthor);
                    bookInfo.setPublishdate(publishDate);
                    if (pageCount != null && !pageCount.trim().equals("")) {
                        bookInfo.setPageNum(Integer.parseInt(pageCount));
                    }

                    bookInfo.setBookPath(bookFile.getAbsolutePath());
                    bookInfo.setBookType(3);
                    bookInfo.setCompleted(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

            } else {
                String bookFileName = bookFile.getName();
                // Without bookinfo.dat, the folder name supplies the title and id:
                // "Title_12345678" gives title "Title" and ssid 12345678. Without an underscore,
                // the whole name is the title and the id is a hash of the path.
                int index = bookFileName.indexOf('_');

                if (index == -1) {
                    bookInfo = new Book();
                    bookInfo.setBookPath(bookFile.getAbsolutePath());
                    bookInfo.setBookType(3);
                    bookInfo.setTitle(bookFileName);
                    bookInfo.setSsid(Math.abs(bookFile.getAbsolutePath().hashCode()));
                    bookInfo.setCompleted(1);
                } else {
                    String bookName = bookFileName.substring(0, index);
                    String bookSSid = bookFileName.substring(index + 1);
                    int ssid = 0;
                    // A suffix under four characters falls back to the path hash; a non-numeric
                    // suffix, or a resulting id of 0, rejects the folder.
                    if (bookSSid == null || bookSSid.length() < 4) {
                        ssid = Math.abs(bookFile.getAbsolutePath().hashCode());
                    } else {
                        try {
                            ssid = Integer.parseInt(bookSSid);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                    if (ssid == 0) {
                        return null;
                    } else {
                        bookInfo = new Book();
                        bookInfo.setSsid(ssid);
                        bookInfo.setTitle(bookName);
                        bookInfo.setBookPath(bookFile.getAbsolutePath());
                        bookInfo.setBookType(3);
                        bookInfo.setCompleted(1);
                    }
                }
                // In this branch, the page count is the number of .pdg files directly in the
                // folder.
                bookInfo.setPageNum(getPdgFileCount(bookFile));
            }
        }
        return bookInfo;
    }

    private Book getPdfBookInfo(File pdfFile) {
        Book bookInfo = new Book();
        String tmpFileName = pdfFile.getName();
        int bookId = 0;
        try {
            // The part before the last ".pdf", matched case-insensitively, is tried as a numeric
            // id. For example, "10012345.pdf" gives 10012345, while "Guide.pdf" falls back to the
            // absolute value of the path hash.
            String bookName = tmpFileName.substring(0, tmpFileName.toLowerCase().lastIndexOf(".pdf"));
            bookId = Integer.parseInt(bookName);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            bookId = Math.abs(pdfFile.getAbsolutePath().hashCode());
        }
        bookInfo.setSsid(bookId);
        bookInfo.setSsid(bookInfo.getSsid());
        bookInfo.setBookPath(pdfFile.getAbsolutePath());
        bookInfo.setBookType(2);
        bookInfo.setTitle(tmpFileName);
        bookInfo.setCompleted(1);
        return bookInfo;
    }

    private void setBookInfo(Book book, Book epubBook) {
        book.setTitle(epubBook.title);
        book.setAuthor(epubBook.author);
        book.setSubject(epubBook.subject);
        book.setPublisher(epubBook.publisher);
        book.setPublishdate(epubBook.publishdate);
    }

    private int getBookType(File file) {
        int bookType = -1;
        if (file.isFile()) {
            String fileName = file.getName();
            int index = fileName.lastIndexOf('.');
            if (index > -1) {
                // The extension keeps its dot, e.g. ".epub", when passed to Book.getBookType; a
                // name without a dot stays -1.
                String ext = fileName.substring(index);
                bookType = Book.getBookType(ext);
            }
        } else if (isContainPdgFile(file)) {
            bookType = 3;
        }

        return bookType;
    }

    public boolean isContainPdgFile(File file) {
        return getPdgFileCount(file) > 0;
    }

    private int getPdgFileCount(File dir) {
        File[] childFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getAbsolutePath().toLowerCase().endsWith(".pdg");
            }
        });
        // listFiles returns null for a non-directory or an I/O error, which is counted here as
        // zero.
        return childFiles == null ? 0 : childFiles.length;
    }

    /**
     * openBook uses this for the existence check and the insert, so it must be set before the task
     * runs.
     */
    public void setShelfDao(IShelfDao shelfDao) {
        this.shelfDao = shelfDao;
    }

    public void setBookDao(IBookDao bookDao) {
        this.bookDao = bookDao;
    }

    /**
     * Must be set before the task runs, because doInBackground iterates it directly.
     */
    public void setSelectedFile(Collection<ImportFileInfo> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public AsyncTaskListener getListener() {
        return listener;
    }

    public void setListener(AsyncTaskListener listener) {
        this.listener = listener;
    }

}
