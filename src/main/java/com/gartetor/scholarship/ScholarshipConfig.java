/*
 * Holds static settings for the scholarship module that can change at run time;
 * resourceChannelItem and resourceChannelIndex each list six entries, matching
 * resourceChannelCount.
 */
package com.gartetor.scholarship;

public class ScholarshipConfig {
	
	/** 是否将资源添加到收藏，默认为否 */
	public static boolean isAddResourceToFavorite = false;
	/** Resource频道数目 */
	public static int resourceChannelCount = 6;
	/** Resource频道ID */
	public static int[] resourceChannelItem = { 0, 1, 2, 3, 4, 5 };
	/** Resource频道位置索引 */
	public static int[] resourceChannelIndex = { 0, 1, 2, 3, 4, 5 };
	/** 频道Action */ 
	public static String titledWebviewerAction;
	
	/**  是否使用action方式  */
	public static boolean isUseAction4TitledWebviewer=false;

}
