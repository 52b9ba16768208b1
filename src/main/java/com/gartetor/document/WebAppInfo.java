/*
 * Holds an app's own data together with its attributes inside a knowledge card, and lets it pass
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * fields in the same order, and CREATOR is how the framework rebuilds instances from a Parcel.
 * equals compares only the identity, display and login fields, so two objects that differ in card,
 * account or bind state can still count as equal.
 */
package com.gartetor.document;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 包含移动应用自身信息和在知识卡片中属性信息
 * */
public class WebAppInfo implements  IResourceInfo{
    private String appId; //表示移动应用id
	private String id; //记录编号
	private String name; //移动应用名称
	private int available; //是否可用
	private int addState; //是否已经添加到卡片
	private String url; //移动应用url地址
	private String loginUrl; //应用登录地址
	private int needLogin; //是否需要登录
	private int needRegist; //是否需要注册
	private int productId; //知识卡片id
	private boolean isWebApp; //是否是网页应用
	private String phoneIcon; //应用小图标地址
	private String phoneIconH; //应用高清小图标地址
	private String phoneLogo; //大logo图标地址
	private String phoneLogoH; //高清大logo图标地址
	private int unitId; //机构id
	private String properties; //属性字符串
	private int accountId; //帐号id
	private int bind; //应用绑定状态
	private int focus; //应用关注状态
	/**
	 * Plain int flag that takes part in both parcelling and equals.
	 */
	private int useClientTool;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any field added, removed or
     * reordered there must change here in step, or later values are read from the wrong slots.
     */
    public WebAppInfo(Parcel source){
        appId = source.readString();
        id = source.readString();
        name = source.readString();
        available = source.readInt();
        url = source.readString();
        phoneIcon = source.readString();
        phoneIconH = source.readString();
        phoneLogo = source.readString();
        phoneLogoH = source.readString();
        needLogin = source.readInt();
        needRegist = source.readInt();
        loginUrl = source.readString();
        // The boolean travels as a one-element array. readBooleanArray fills the given array and
        // fails if its length differs from the written one, so the size must stay 1.
        boolean[] b = new boolean[1];
        source.readBooleanArray(b);
        isWebApp = b[0];
        productId = source.readInt();
        unitId = source.readInt();
        accountId = source.readInt();
        properties = source.readString();
        bind = source.readInt();
        focus = source.readInt();
        addState = source.readInt();
        useClientTool = source.readInt();
    }

    /**
     * Leaves strings null and numbers 0 or false, for callers that fill the object through
     * setters.
     */
    public WebAppInfo() {
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(available);
        dest.writeString(url);
        dest.writeString(phoneIcon);
        dest.writeString(phoneIconH);
        dest.writeString(phoneLogo);
        dest.writeString(phoneLogoH);
        dest.writeInt(needLogin);
        dest.writeInt(needRegist);
        dest.writeString(loginUrl);
        dest.writeBooleanArray(new boolean[]{
                isWebApp
        });
        dest.writeInt(productId);
        dest.writeInt(unitId);
        dest.writeInt(accountId);
        dest.writeString(properties);
        dest.writeInt(bind);
        dest.writeInt(focus);
        dest.writeInt(addState);
        dest.writeInt(useClientTool);
	}

    /**
     * The framework calls createFromParcel to rebuild an instance. newArray only allocates,
     * leaving every element null.
     */
    public static final Parcelable.Creator<WebAppInfo> CREATOR = new Parcelable.Creator<WebAppInfo>() {

        @Override
        public WebAppInfo[] newArray(int size) {
            return new WebAppInfo[size];
        }

        @Override
        public WebAppInfo createFromParcel(Parcel source) {
            return new WebAppInfo(source);
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAvailable() {
		return available;
	}

	public void setAvailable(int available) {
		this.available = available;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getNeedLogin() {
		return needLogin;
	}

	public void setNeedLogin(int needLogin) {
		this.needLogin = needLogin;
	}

	public int getNeedRegist() {
		return needRegist;
	}

	public void setNeedRegist(int needRegist) {
		this.needRegist = needRegist;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}
	
	/**
	 * Null-safe string equality: two nulls count as equal, and a null paired with a non-null
	 * counts as unequal.
	 */
	private boolean stringEqual(String str1, String str2){
		if((str1 != null && str2 != null && str1.equals(str2)) || (str1 == null && str2 == null)){
			return true;
		}else{
			return false;
		}
	}
	
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public boolean isWebApp() {
		return isWebApp;
	}

	public void setWebApp(boolean isWebApp) {
		this.isWebApp = isWebApp;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}
	
	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getBind() {
		return bind;
	}

	public void setBind(int bind) {
		this.bind = bind;
	}

	public int getFocus() {
		return focus;
	}

	public void setFocus(int focus) {
		this.focus = focus;
	}

	public int getAddState() {
		return addState;
	}

	public void setAddState(int addState) {
		this.addState = addState;
	}

	public String getPhoneIcon() {
		return phoneIcon;
	}

	public void setPhoneIcon(String phoneIcon) {
		this.phoneIcon = phoneIcon;
	}

	public String getPhoneIconH() {
		return phoneIconH;
	}

	public void setPhoneIconH(String phoneIconH) {
		this.phoneIconH = phoneIconH;
	}

	public String getPhoneLogo() {
		return phoneLogo;
	}

	public void setPhoneLogo(String phoneLogo) {
		this.phoneLogo = phoneLogo;
	}

	public String getPhoneLogoH() {
		return phoneLogoH;
	}

	public void setPhoneLogoH(String phoneLogoH) {
		this.phoneLogoH = phoneLogoH;
	}

	@Override
	public boolean equals(Object webAppInfo) {
	    boolean result = false;
	    // A null or non-WebAppInfo argument fails instanceof and gives false.
	    if (webAppInfo instanceof WebAppInfo) {
	    	WebAppInfo val = (WebAppInfo) webAppInfo;
	    	if(this.stringEqual(this.id, val.id) && 
	    			this.stringEqual(this.name, val.name) &&
	    			this.stringEqual(this.url, val.url) &&
	    			(this.stringEqual(this.phoneLogo, val.phoneLogo) || this.stringEqual(this.phoneLogoH, val.phoneLogoH) ) && 
	    			this.available == val.available &&
	    			this.stringEqual(this.loginUrl, val.loginUrl) &&
	    			this.needLogin == val.needLogin &&
	    			this.needRegist == val.needRegist &&
                    this.useClientTool == val.useClientTool){
	    		result = true;
	    	}
	    }
	    return result;
	  }

	public int getUseClientTool() {
		return useClientTool;
	}

	public void setUseClientTool(int useClientTool) {
		this.useClientTool = useClientTool;
		
	}
}
