/*
 * Drives a login screen: injectView and initViews wire the views and fill hints from the current
 * SchoolInfo, and login() hands the typed credentials, school and area to the shared LoginHelper.
 * Results come back through loginStateListener. On success it shows progress, starts CoverService
 * and finishes with RESULT_OK. On error it resets saved login info to a guest and offers a retry
 * dialog. isPaused keeps these callbacks from touching the UI while the activity is not resumed,
 * and isTryLogin makes login() refuse a new attempt while it is set; subclasses change layout,
 * data sources and buttons through the protected hooks.
 */
package com.gartetor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.elnoren.core.util.StringUtil;
import com.gartetor.BaseRoboApplication;
import com.gartetor.R;
import com.gartetor.logic.PushProxy;
import com.gartetor.main.CoverService;
import com.gartetor.school.LoginHelper;
import com.gartetor.school.LoginStateListener;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.school.dao.SqliteAreaDao;
import com.gartetor.school.dao.SqliteSchoolsDao;
import com.gartetor.school.document.AreaInfo;
import com.gartetor.school.document.SchoolInfo;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.ToastManager;

public class LoginActivity extends DefaultActivity implements View.OnClickListener {
    protected TextView tvPasswordNote;

    private EditText etUsername;
    private EditText etPassword;
    private TextView tvLoginNote;
    private LoginHelper lgHelper;
    /**
     * When true, login() only shows a "logging" toast instead of starting another attempt; the
     * finish, error and dialog-dismiss callbacks of the listener clear it.
     */
    private boolean isTryLogin;
    private ProgressBar pbWait;
    protected Button btnBack;
    /**
     * Set in onPause and cleared in onResume; while set, listener callbacks skip all UI work and
     * the service start, and only reset isTryLogin.
     */
    private boolean isPaused;

    /**
     * Receives LoginHelper events; it is registered once, the first time login() creates lgHelper,
     * so no callback arrives before a login has been tried.
     */
    private LoginStateListener loginStateListener = new LoginStateListener() {

        public void loginStart(int accountId) {
            if (!isPaused) {
                pbWait.setVisibility(View.VISIBLE);
            }
        }

        public void loginFinish(int accountId) {
            isTryLogin = false;
            if (!isPaused) {
                // CoverService is started and registered with the application before onLoginFinish
                // finishes the activity; finish() only schedules the close, so the config fetch
                // and push registration below still run on this instance.
                Intent service = new Intent(LoginActivity.this, CoverService.class);
                BaseRoboApplication app = (BaseRoboApplication) getApplication();
                startService(service);
                app.addService(CoverService.ACTION);
                pbWait.setVisibility(View.GONE);
                onLoginFinish();

                // Reads back the school id and username that the login stored, rather than the
                // text fields, to fetch the web app configuration.
                int schoolId = SaveLoginInfo.getSchoolId(LoginActivity.this);
                String username = SaveLoginInfo.getUsername(LoginActivity.this);
                // 获取应用配置
                lgHelper.getWebAppString(schoolId, username, LoginActivity.this);
                PushProxy pushProxy = new PushProxy();
                pushProxy.addClient(getApplicationContext());
            }
        }

        public void loginError(int accountId, String msg) {
            isTryLogin = false;
            if (!isPaused) {
                // A failed login drops saved state to a logged-out guest with id -1, the same
                // reset Logo applies when no credentials are saved.
                SaveLoginInfo.saveMode(LoginActivity.this, SaveLoginInfo.UNLOGIN);
                SaveLoginInfo.saveUserInfo(LoginActivity.this, "guest", "", -1L, "");
                pbWait.setVisibility(View.GONE);
                showErrorDlg(msg);
            }
        }

        public void updateUI(int accountId) {
        }

        @Override
        public void onCompeleteInfoDialogDismiss(int accountId) {
            if (isTryLogin) {
                isTryLogin = false;
            }
        }
    };

    
    /**
     * Order is required: injectView must assign the view fields before initViews uses them;
     * subclasses replace any step by overriding it.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		injectView();
		initViews();
		setGestrueListener();
		setDialogActivitySize();
	}

	/**
	 * Empty hook for subclasses that size the window like a dialog.
	 */
	protected void setDialogActivitySize() {};
    
    protected void setContentView() {
        setContentView(R.layout.login);
    }
    
    
    protected GestureDetector gestureDetector;

    protected void setGestrueListener() {
        gestureDetector = new GestureDetector(this, new MyGestureListener(this) {

            @Override
            public void onFling2RightDetected() {
                LoginActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Every touch goes to the gesture detector first, but its result is ignored, so views still
     * receive the same event; a rightward fling acts like Back.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Besides finding views, hides btnDone and shows the Back button; subclasses that need btnDone
     * must show it again after this runs.
     */
    protected void injectView() {
    	tvLoginNote = (TextView) findViewById(R.id.tvLoginNote);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.login);
        ((TextView) findViewById(R.id.tvSchoolName)).setText(getSchoolInfo().getName());
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setText(R.string.back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        findViewById(R.id.btnDone).setVisibility(View.GONE);

        etUsername = (EditText) findViewById(R.id.etAccount);
        etPassword = (EditText) findViewById(R.id.etPassword);

        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.btnCacel).setOnClickListener(this);
        pbWait = (ProgressBar) findViewById(R.id.pbLoginWait);
        this.tvPasswordNote = (TextView) findViewById(R.id.tvPasswordNote);
    }

    /**
     * If the school gives no username, password or login note, fixed library-account hints are
     * used. Otherwise each non-empty note replaces its hint and an empty login note hides that
     * text: with only a username note set, the username hint changes, the password keeps the
     * layout hint and the login note disappears.
     */
    protected void initViews() {
        SchoolInfo schoolInfo = getSchoolInfo();
        if(StringUtil.isEmpty(schoolInfo.getUsernameNote()) && StringUtil.isEmpty(schoolInfo.getPasswordNote()) && StringUtil.isEmpty(schoolInfo.getLoginNote())){
        	etUsername.setHint(R.string.account_lend);
        	etPassword.setHint(R.string.passwd_lend);
        	tvLoginNote.setText(R.string.use_library_id_and_pw_to_login);
        }else{
        	if(!StringUtil.isEmpty(schoolInfo.getUsernameNote())){
        		etUsername.setHint(schoolInfo.getUsernameNote());
        	}
        	if(!StringUtil.isEmpty(schoolInfo.getPasswordNote())){
        		etPassword.setHint(schoolInfo.getPasswordNote());
        	}
        	if(!StringUtil.isEmpty(schoolInfo.getLoginNote())){
        		tvLoginNote.setText(schoolInfo.getLoginNote());
        	}else{
        		tvLoginNote.setVisibility(View.GONE);
        	}
        }
        
        // 设置动作按钮
        etUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Only the Done action is consumed; any other action returns false so the platform's
        // default handling still runs.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    hideSoftInputMethod(v);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * An empty username only shows a toast; an empty password is passed on to LoginHelper
     * unchanged.
     */
    protected void login() {
        if (isTryLogin) {
            ToastManager.showTextToast(this, R.string.message_logging);
        } else {
            String customUserName = etUsername.getText().toString();
            String customUserPw = etPassword.getText().toString();
            SchoolInfo schoolInfo = getSchoolInfo();
            AreaInfo areaInfo = getAreaInfo();

            if (lgHelper == null) {
                lgHelper = LoginHelper.getInstance();
                lgHelper.addLoginStateListener(loginStateListener);
            }

            if (!customUserName.equals("")) {
                lgHelper.startLogin(customUserName, customUserPw, schoolInfo, areaInfo, this);
            } else {
                ToastManager.showTextToast(this, "用户名不能为空");
            }
        }
    }

    /**
     * Looks up the area by the saved area id first and falls back to the "areaInfo" Intent extra;
     * null is returned if neither has it.
     */
    protected AreaInfo getAreaInfo() {
        AreaInfo areaInfo = SqliteAreaDao.getInstance(this).get(SaveLoginInfo.getAreaId(this));
        if (areaInfo == null) {
            areaInfo = getIntent().getParcelableExtra("areaInfo");
        }
        return areaInfo;
    }

    /**
     * Same lookup order as getAreaInfo: saved school id, then the "schoolInfo" extra.
     */
    protected SchoolInfo getSchoolInfo() {
        SchoolInfo schoolInfo = SqliteSchoolsDao.getInstance(this).get(SaveLoginInfo.getSchoolId(this));
        if (schoolInfo == null) {
            schoolInfo = getIntent().getParcelableExtra("schoolInfo");
        }
        return schoolInfo;
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
    }

    /**
     * Yes just closes the dialog; Retry re-reads both fields and the school and area and starts
     * another login. lgHelper is set here because this dialog is only shown from the listener,
     * which is registered right after lgHelper is created.
     */
    private void showErrorDlg(String msg) {
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lgHelper.startLogin(etUsername.getText().toString(), etPassword.getText().toString(), getSchoolInfo(), getAreaInfo(), LoginActivity.this);
                    }
                }).create().show();
    }

    /**
     * Uses fade animations, unlike the slide animations chosen in onBackPressed.
     */
    protected void finishWithAnim() {
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        finish();
    }

    protected void hideSoftInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Login and Cancel also hide the soft keyboard for the clicked view's window; Back does not.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLogin) {
            login();
            hideSoftInputMethod(v);
        } else if (id == R.id.btnCacel) {
            onBackPressed();
            hideSoftInputMethod(v);
        } else if (id == R.id.btnBack) {
            onBackPressed();
        }
    }

    /**
     * The platform back handling finishes the activity; the transition then depends on the
     * "isFromSelectSchoolActivity" extra, and the result is RESULT_CANCELED, so callers can tell
     * this from a successful login.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // 与SelectSchoolActivity配套使用的启动方式
        boolean isFromSelectSchoolActivity = getIntent().getBooleanExtra("isFromSelectSchoolActivity", false);
        if (isFromSelectSchoolActivity) {
            overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
        } else {
            overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
        }
        setResult(RESULT_CANCELED);
    }

    /**
     * Called from loginFinish on success; subclasses can override it to react differently.
     */
    protected void onLoginFinish() {
        setResult(RESULT_OK);
        finishWithAnim();
    }
}
