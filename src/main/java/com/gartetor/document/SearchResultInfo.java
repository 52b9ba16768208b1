/*
 * Holds twenty string fields describing one found item and lets Android pass it between components
 * as a Parcelable. writeToParcel writes the fields in a fixed sequence, and
 * CREATOR.createFromParcel reads them back in that same sequence into a fresh instance, so the two
 * lists must stay aligned field for field. The getters and setters only read and assign the
 * fields, with no checks or conversions.
 */
package com.gartetor.document;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One book, journal article or newspaper found by a search, or a favourite opened as one.
 */
public class SearchResultInfo implements Parcelable {
	/**
	 * Every field is a String, so values such as year or pages are kept exactly as received, with
	 * no parsing or range check.
	 */
	private String dxid;
	private String title;
	private String author;
	private String kname;
	private String isbn;
	private String year;
	private String detailUrl;
	private String introduce;
	private String coverUrl;
	private String imgLink;
	private String ssnum;
	private String pages;
	private String publisher;
	private String qiHao;
	private String keyword;
	private String from;
	private String url;
	private String firsturl;
	private String readerUrl;
	private String pdfUrl;

	/**
	 * Rebuilds an instance from a parcel filled by writeToParcel. A Parcel stores values without
	 * names, so each readString returns whatever string was written at the same position. A new
	 * field must be added at matching positions in both methods; adding it in only one shifts
	 * every later field, for example title would receive the author's value.
	 */
	public static final Creator<SearchResultInfo> CREATOR = new Creator<SearchResultInfo>() {

		@Override
		public SearchResultInfo[] newArray(int size) {
			// Android uses this for typed arrays of this class; the entries start as null.
			return new SearchResultInfo[size];
		}

		@Override
		public SearchResultInfo createFromParcel(Parcel source) {
			// Built with the no-argument constructor, so any field not read below stays null.
			SearchResultInfo info = new SearchResultInfo();
			info.dxid = source.readString();
			info.title = source.readString();
			info.author = source.readString();
			info.kname = source.readString();
			info.isbn = source.readString();
			info.year = source.readString();
			info.detailUrl = source.readString();
			info.introduce = source.readString();
			info.coverUrl = source.readString();
			info.imgLink = source.readString();
			info.ssnum = source.readString();
			info.pages = source.readString();
			info.publisher = source.readString();
			info.qiHao = source.readString();
			info.keyword = source.readString();
			info.from = source.readString();
			info.url = source.readString();
			info.firsturl = source.readString();
			info.readerUrl = source.readString();
			info.pdfUrl = source.readString();
			return info;
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This sequence defines the parcel layout, from dxid first to pdfUrl twentieth.
		// Parcel.writeString accepts null and readString returns it as null, so unset fields
		// survive the round trip.
		dest.writeString(dxid);
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(kname);
		dest.writeString(isbn);
		dest.writeString(year);
		dest.writeString(detailUrl);
		dest.writeString(introduce);
		dest.writeString(coverUrl);
		dest.writeString(imgLink);
		dest.writeString(ssnum);
		dest.writeString(pages);
		dest.writeString(publisher);
		dest.writeString(qiHao);
		dest.writeString(keyword);
		dest.writeString(from);
		dest.writeString(url);
		dest.writeString(firsturl);
		dest.writeString(readerUrl);
		dest.writeString(pdfUrl);
	}

	public String getDxid() {
		return dxid;
	}

	public void setDxid(String dxid) {
		this.dxid = dxid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getKname() {
		return kname;
	}

	public void setKname(String kname) {
		this.kname = kname;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getImgLink() {
		return imgLink;
	}

	public void setImgLink(String imgLink) {
		this.imgLink = imgLink;
	}

	public String getSsnum() {
		return ssnum;
	}

	public void setSsnum(String ssnum) {
		this.ssnum = ssnum;
	}

	public String getPages() {
		return pages;
	}

	public void setPages(String pages) {
		this.pages = pages;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getQiHao() {
		return qiHao;
	}

	public void setQiHao(String qiHao) {
		this.qiHao = qiHao;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFirsturl() {
		return firsturl;
	}

	public void setFirsturl(String firsturl) {
		this.firsturl = firsturl;
	}

	public String getReaderUrl() {
		return readerUrl;
	}

	public void setReaderUrl(String readerUrl) {
		this.readerUrl = readerUrl;
	}

	public String getPdfUrl() {
		return pdfUrl;
	}

	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}
}
