package com.gartetor.scholarship.document;

/**
 * The delivery server's answer: code 0 or 1 means the request was taken, msg is shown to the user.
 */
public class DocumentTransferInfo {
	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
