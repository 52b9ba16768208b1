package com.elnoren.core;

import java.io.File;

/**
 * 下载客户端
 */
public interface HttpAsyncClient {

	/** 把 url 的内容存入 file，成功返回 true */
	boolean download(String url, File file);
}
