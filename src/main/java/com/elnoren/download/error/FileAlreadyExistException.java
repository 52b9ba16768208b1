/*
 * An IOException whose message is the path of the file found already present.
 */
package com.elnoren.download.error;

import java.io.IOException;

/**
 * 要下载的文件已经存在
 */
public class FileAlreadyExistException extends IOException {

	private static final long serialVersionUID = 1L;

	public FileAlreadyExistException(String path) {
		super(path);
	}
}
