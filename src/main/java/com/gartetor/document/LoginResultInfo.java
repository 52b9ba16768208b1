/*
 * Holds the outcome of a login or information-completion request, along with the account fields
 * and whether each of four of them may be edited.
 */
package com.gartetor.document;

/**
 * 登录、完善信息的结果：result 1 成功，2 需要完善信息，其他为失败（errorCode）
 */
public class LoginResultInfo {

	private int result;
	/**
	 * Starts as an empty string rather than null, so reading it before setErrorCode runs never
	 * gives null.
	 */
	private String errorCode = "";
	/**
	 * An int that reads 0 until it is set.
	 */
	private int accountId;
	private String regCode;
	private String name;
	private String department;
	/**
	 * Kept as a long, so the number is held as digits only; an unset value reads 0.
	 */
	private long phoneNumber;
	private String email;
	/**
	 * The four editable flags default to false, so a field stays read-only unless the result sets
	 * it to true.
	 */
	private boolean nameEditable;
	private boolean departmentEditable;
	private boolean phoneEditable;
	private boolean emailEditable;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getRegCode() {
		return regCode;
	}

	public void setRegCode(String regCode) {
		this.regCode = regCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public long getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(long phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isNameEditable() {
		return nameEditable;
	}

	public void setNameEditable(boolean nameEditable) {
		this.nameEditable = nameEditable;
	}

	public boolean isDepartmentEditable() {
		return departmentEditable;
	}

	public void setDepartmentEditable(boolean departmentEditable) {
		this.departmentEditable = departmentEditable;
	}

	public boolean isPhoneEditable() {
		return phoneEditable;
	}

	public void setPhoneEditable(boolean phoneEditable) {
		this.phoneEditable = phoneEditable;
	}

	public boolean isEmailEditable() {
		return emailEditable;
	}

	public void setEmailEditable(boolean emailEditable) {
		this.emailEditable = emailEditable;
	}
}
