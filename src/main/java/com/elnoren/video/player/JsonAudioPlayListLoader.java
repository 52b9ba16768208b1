/*
 * Supplies the paged URL and the parser for an audio item's episode list, while PlayListLoader
 * runs the fetch.
 */
package com.elnoren.video.player;

import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.document.PageInfo;
import com.elnoren.video.parser.VideoJsonParser;
import com.gartetor.WebInterfaces;

import java.util.List;

/**
 * 有声读物的播放列表，每页MediaPlayerService.NUM_PER_PAGE集
 */
public class JsonAudioPlayListLoader extends PlayListLoader {

	private String dxid;

	public JsonAudioPlayListLoader(String dxid) {
		this.dxid = dxid;
	}

	@Override
	protected String makeUrl(int page) {
		// The base URL is joined before formatting, so only the three placeholders are filled:
		// dxid, the page number and the page size.
		return String.format(WebInterfaces.RSS_BASE_URL + "/api/ird/showAudio.jspx?audioDxid=%s&pageAble=true&cpage=%d&pagesHelper.pageSize=%d",
				dxid, page, MediaPlayerService.NUM_PER_PAGE);
	}

	@Override
	protected PageInfo loadPlayList(String url, List<SSVideoPlayListBean> playList) {
		// Never returns null, so PlayListLoader can read the page count even after a failed fetch.
		return VideoJsonParser.getAudioItemInfo2(url, playList);
	}
}
