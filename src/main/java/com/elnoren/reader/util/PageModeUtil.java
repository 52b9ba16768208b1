/*
 * Builds, once at class load, a fixed list of three page-turning modes, each with a text, day and
 * night icons, selected icons and a read-info state, plus the shared selection-marker drawables.
 * Static getters expose them, and getPosByState maps a stored state to its list position.
 */
package com.elnoren.reader.util;

import com.elnoren.reader.PageMode;
import com.elnoren.reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 翻页模式辅助类
 */
public final class PageModeUtil {

	/**
	 * Returned directly by the getter, so every caller shares this one list, and its order defines
	 * the positions.
	 */
	private static List<PageMode> listPageMode;

	private static int selId;

	private static int selNightId;

	static {
		init();
	}

	private static void init() {
		listPageMode = new ArrayList<PageMode>();

		PageMode pmPage = new PageMode();
		pmPage.setTextId(R.string.page_mode_txt_book);
		pmPage.setIconId(R.drawable.pm_page);
		pmPage.setNightIconId(R.drawable.pm_page_night);

		pmPage.setSelIconId(R.drawable.pm_page_sel);
		pmPage.setSelNightIconId(R.drawable.pm_page_sel_night);

		// The states run 1, 0, 2 in list order, so a state is not its position: state 0 sits at
		// position 1.
		pmPage.setReadInfoState(1);
		listPageMode.add(pmPage);

		PageMode pmHor = new PageMode();
		pmHor.setTextId(R.string.page_mode_txt_hor);
		pmHor.setIconId(R.drawable.pm_hor);
		pmHor.setNightIconId(R.drawable.pm_hor_night);

		pmHor.setSelIconId(R.drawable.pm_hor_sel);
		pmHor.setSelNightIconId(R.drawable.pm_hor_sel_night);

		pmHor.setReadInfoState(0);
		listPageMode.add(pmHor);

		PageMode pmVer = new PageMode();
		pmVer.setTextId(R.string.page_mode_txt_ver);
		pmVer.setIconId(R.drawable.pm_ver);
		pmVer.setNightIconId(R.drawable.pm_ver_night);

		pmVer.setSelIconId(R.drawable.pm_ver_sel);
		pmVer.setSelNightIconId(R.drawable.pm_ver_sel_night);

		pmVer.setReadInfoState(2);
		listPageMode.add(pmVer);

		selId = R.drawable.pm_sel;
		selNightId = R.drawable.pm_sel_night;

	}

	public static List<PageMode> getListPageMode() {
		return listPageMode;
	}

	public static int getSelId() {
		return selId;
	}

	public static int getSelNightId() {
		return selNightId;
	}

	/**
	 * Scans in list order and returns the first match; an unknown state falls back to 0, the same
	 * position as state 1.
	 */
	public static int getPosByState(int state) {
		int pos = 0;

		for (int i = 0; i < listPageMode.size(); i++) {
			PageMode pm = listPageMode.get(i);
			if (state == pm.getReadInfoState()) {
				pos = i;
				break;
			}
		}

		return pos;
	}
}
