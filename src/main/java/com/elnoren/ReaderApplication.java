package com.elnoren;

import com.elnoren.other.util.ConstantModule;
import com.gartetor.BaseRoboApplication;

/**
 * The reader's application: the reader casts getApplication() to it.
 */
public class ReaderApplication extends BaseRoboApplication {

	/** 云同步设置：autoCloud 不为 0 时自动上传笔记与书签 */
	public static class CloudSets {
		public int autoCloud = 1;
	}

	static {
		if (ConstantModule.cloudServer == null) {
			ConstantModule.cloudServer = "http://cloud.example/cloud";
		}
	}

	public CloudSets cloudSets = new CloudSets();
}
