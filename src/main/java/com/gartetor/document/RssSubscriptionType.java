/*
 * Converts subscription type codes to string keys and back, using each key's position in one array
 * as its code. getTypeStr goes from code to key and getType goes from key to code. The two are not
 * exact inverses around code 0.
 */
package com.gartetor.document;

public class RssSubscriptionType {
	public static final int TYPE_LOCAL_APP = 0;
	public static final int TYPE_JOUR = 1;
	public static final int TYPE_NP = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_AUDIO = 4;
	public static final int TYPE_RSS = 5;
	public static final int TYPE_FZBOOK = 6;
	public static final int TYPE_DXBOOK = 7;
	public static final int TYPE_SEARCH = 8;
	public static final int TYPE_OPDS = 9;
	public static final int TYPE_WEBAPP = 10;
	public static final int TYPE_MYBOOK = 11;
	public static final int TYPE_MYJOUR = 12;
	public static final int TYPE_MYNP = 13;
	public static final int TYPE_ERYA = 14;
	public static final int TYPE_APP = 15;
	
	/**
	 * Each entry's index equals the TYPE_ constant of the same name, so the order must stay
	 * aligned with those constants. Matching is case-sensitive, so "myJour" matches but "myjour"
	 * does not.
	 */
	private static final String[] types = {"localapp", "jour", "np", "video", "audio",
		"rss", "fzbook", "dxbook", "search", "opds", "webapp", "mybook", "myJour", "mynp",
		"erya", "app"};
	
	public static String getTypeStr(int type) {
		// Index 0 is excluded, so getTypeStr(0) and out-of-range codes return null, while
		// getTypeStr(5) returns "rss".
		if (type >= 1 && type < types.length) {
			return types[type];
		}
		return null;
	}
	
	public static int getType(String typeStr) {
		// Null, empty and unrecognized strings all fall back to 0, the same value as
		// TYPE_LOCAL_APP.
		if (typeStr == null || typeStr.equals("")) {
			return 0;
		}
		for (int i = 0 ; i < types.length; i++) {
			if (typeStr.equals(types[i])) {
				return i;
			}
		}
		
		return 0;
	}
}
