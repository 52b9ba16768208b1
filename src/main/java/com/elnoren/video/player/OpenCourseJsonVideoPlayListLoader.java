/*
 * Reads one page of a course's episodes for PlayListLoader by fetching a JSON document with
 * NetUtil and adding an SSVideoPlayListBean for each entry of its item list to the caller's list.
 * The series description is parsed into the inherited videoSeries from the first response with
 * result code 1 that finds it empty, and every item copies its series id, abstract and speaker
 * from it. Any exception is printed and leaves the list holding the items added before it.
 */
package com.elnoren.video.player;

import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.document.PageInfo;
import com.elnoren.video.document.VideoSeriesInfo;
import com.gartetor.util.NetUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenCourseJsonVideoPlayListLoader extends PlayListLoader {

    @Override
    protected String makeUrl(int page) {
        return null;
    }

    @Override
    protected PageInfo loadPlayList(String url, List<SSVideoPlayListBean> playList) {
        String result = NetUtil.getString(url);
        // The PageInfo is returned as constructed; nothing from the response is written into it.
        PageInfo pages = new PageInfo();

        if (result != null) {
            try {
                JSONObject jvideoListInfo = new JSONObject(result);

                // getInt throws when "result" is missing, and the catch below handles it; only
                // code 1 is parsed.
                int resultCode = jvideoListInfo.getInt("result");
                if (resultCode == 1) {
                    JSONObject jmsg = jvideoListInfo.optJSONObject("msg");

                    // Later pages reuse the series description parsed from the first one.
                    if (videoSeries == null) {
                        JSONObject jvideoInfo = jmsg.optJSONObject("video");
                        videoSeries = new VideoSeriesInfo();

                        videoSeries.setSerid(jvideoInfo.optString("videoid"));
                        videoSeries.setTitle(jvideoInfo.optString("videoname"));
                        videoSeries.setKeywords(jvideoInfo.optString("keyword"));
                        videoSeries.setSearchtag(jvideoInfo.optString("searchtag"));
                        videoSeries.setInstitution(jvideoInfo.optString("instructors"));
                        videoSeries.setKeySpeaker(jvideoInfo.optString("lecturer"));
                        videoSeries.setSpeakerPosition(jvideoInfo.optString("position"));
                        videoSeries.setSpeakerPhoto(jvideoInfo.optString("lecturercover"));
                        videoSeries.setSpeakerIntroduction(jvideoInfo.optString("instructors"));
                        videoSeries.setSource(jvideoInfo.optString("source"));
                        videoSeries.setAbstracts(jvideoInfo.optString("summary"));
                        videoSeries.setCover(jvideoInfo.optString("videocover"));
                        videoSeries.setCoverLarge(jvideoInfo.optString("videobigcover"));
                    }


                    JSONArray jvidelList = jmsg.optJSONArray("itemList");

                    // A missing array adds nothing, and null entries are skipped.
                    if (jvidelList != null) {
                        for (int i = 0; i < jvidelList.length(); i++) {
                            JSONObject jvideoItem = jvidelList.optJSONObject(i);

                            if (jvideoItem != null) {
                                SSVideoPlayListBean videoItem = new SSVideoPlayListBean();

                                // Each new item starts at episode 1, position 0, with video type
                                // 1.
                                videoItem.setnCurrentPlay(1);
                                videoItem.setnCurrentPlayTime(0);
                                videoItem.setnVideoType(1);
                                videoItem.setStrM3u8Url(jvideoItem.optString("muepath"));
                                videoItem.setStrVideoId(jvideoItem.optString("dxid"));
                                videoItem.setStrSeriesId(videoSeries.getSerid());
                                videoItem.setStrVideoName(jvideoItem.optString("itemname"));
                                videoItem.setStrVideoRemoteUrl(jvideoItem.optString("mpepath"));
                                videoItem.setStrAbstract(videoSeries.getAbstracts());
                                videoItem.setStrSpeaker(videoSeries.getKeySpeaker());
                                
                                playList.add(videoItem);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pages;
    }

}
