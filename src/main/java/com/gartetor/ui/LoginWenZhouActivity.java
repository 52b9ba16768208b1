/*
 * Specialises the login screen for one fixed library: school and area are read from the database
 * by the ids held in LogoWenZhouLibrary, ignoring saved ids and Intent extras. Back is hidden and
 * btnDone is shown instead, closing like Back, and every transition is forced to the same hold and
 * slide-down pair.
 */
package com.gartetor.ui;

import android.os.Bundle;
import android.view.View;

import com.gartetor.school.dao.SqliteAreaDao;
import com.gartetor.school.dao.SqliteSchoolsDao;
import com.gartetor.school.document.AreaInfo;
import com.gartetor.school.document.SchoolInfo;
import com.gartetor.wenzhou.R;

public class LoginWenZhouActivity extends LoginActivity {
	
	/**
	 * Also used by the base onCreate through injectView and initViews, so title and hints come
	 * from this record.
	 */
	@Override
	protected SchoolInfo getSchoolInfo() {		
		return SqliteSchoolsDao.getInstance(getApplicationContext()).get(LogoWenZhouLibrary.schoolId);
	}
	
	@Override
	protected AreaInfo getAreaInfo() {
		return SqliteAreaDao.getInstance(getApplicationContext()).get(LogoWenZhouLibrary.areaId);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate hides btnDone in injectView, so revealing it must come after super.
        super.onCreate(savedInstanceState);
        btnBack.setVisibility(View.GONE);
        View btnDone = findViewById(R.id.btnDone);
        btnDone.setVisibility(View.VISIBLE);
        btnDone.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnDone) {
            onBackPressed();
        }
    }
    
    /**
     * Ignores both arguments, so the base onBackPressed choice based on the Intent extra and the
     * fades in finishWithAnim have no effect.
     */
    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
    }
}
