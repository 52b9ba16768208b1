/*
 * Starts the app for one fixed library: instead of refreshing the school list, it makes sure the
 * local database holds this library's school and area records, built from the constants below,
 * which LoginWenZhouActivity later reads by the same ids.
 */
package com.gartetor.ui;

import com.gartetor.R;
import com.gartetor.WebInterfaces;
import com.gartetor.school.dao.SqliteAreaDao;
import com.gartetor.school.dao.SqliteSchoolsDao;
import com.gartetor.school.document.AreaInfo;
import com.gartetor.school.document.SchoolInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LogoWenZhouLibrary extends Logo {
	// logo地址
	private static final String LOGO = "http://m.mobilelib.example/images/logos/schools/963/logo_phmbl.png";
	private static final String DOMAIN = "ms.citylib.example:8080";
	private static final String OPACURL = "http://" + DOMAIN + "/sms/opac/search/showiphoneSearch.action";

	private static final int cityId = 100;// 城市ID

	/**
	 * Package-visible so LoginWenZhouActivity can look the records up with the same ids.
	 */
	final static int areaId = 200;// sqlliteID
	final static int schoolId = 963;// sqlliteID

	private SqliteSchoolsDao schoolsDao;
	private SqliteAreaDao areaDao;

	/**
	 * Replaces the base update entirely; records are inserted only when neither the school id nor
	 * the area id exists, so if either is already stored nothing is written.
	 */
	@Override
	protected void updateSchools() {
		schoolsDao = SqliteSchoolsDao.getInstance(getApplicationContext());
		areaDao = SqliteAreaDao.getInstance(getApplicationContext());
		if(!schoolsDao.exist(schoolId) && !areaDao.exist(areaId)){
			insertSchoolInfo();
		}
	}

	private void insertSchoolInfo() {
		String DOMAINString = null;
		try{
			// The domain is stored URL-encoded; if encoding throws, null is stored instead.
			DOMAINString = URLEncoder.encode(DOMAIN, "utf-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		// name, logo, opacUrl, DOMAIN, areaId, cityId
		SchoolInfo schoolInfo = new SchoolInfo(schoolId, getResources().getString(R.string.app_title), LOGO, OPACURL, DOMAINString, areaId, cityId, "", "", "", "");
		schoolsDao.insertOrUpdate(schoolInfo);
		
		// The area reuses the school logo and takes all its domains from WebInterfaces.
		AreaInfo areaInfo = new AreaInfo(areaId,LOGO , "新版移动图书馆", WebInterfaces.DOMAIN, WebInterfaces.BOOK_DOMAIN,
				WebInterfaces.ENG_DOMAIN, WebInterfaces.JOUR_DOMAIN, WebInterfaces.NP_DOMAIN,
				WebInterfaces.QW_DOMAIN, WebInterfaces.WAP_DOMAIN);
		areaDao.insertOrUpdate(areaInfo);
	}

}
