/*
 * Immutable pair of an integer result and a message, both set once by the constructor.
 */
package com.gartetor.document;

/**
 * 修改个人信息的结果
 */
public class PersonalInfoModifyResult {

	private int result;
	private String msg;

	public PersonalInfoModifyResult(int result, String msg) {
		this.result = result;
		this.msg = msg;
	}

	public int getResult() {
		return result;
	}

	public String getMsg() {
		return msg;
	}
}
