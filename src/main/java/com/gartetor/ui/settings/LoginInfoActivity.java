/*
 * Shows the logged-in account's details read from SaveLoginInfo and lets the user edit and submit
 * them, or log out. configView reloads the four fields from the stored values and disables them.
 * changeState toggles between view and edit mode: it swaps the toolbar buttons and enables only
 * the fields whose stored editable flag is set. submitModifyInfo validates the input and leaves
 * edit mode. When anything changed, it runs PersonalInfoSubmitTask and writes the new values
 * locally only after the task reports true. The isInEditMode flag is the state that the back,
 * cancel, edit and submit paths all depend on.
 */
package com.gartetor.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.elnoren.core.util.StringUtil;
import com.gartetor.logic.PersonalInfoSubmitTask;
import com.gartetor.logic.PushProxy;
import com.gartetor.school.LoginHelper;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.util.L;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.ToastManager;
import com.superlib.R;

public class LoginInfoActivity extends DefaultActivity implements View.OnClickListener,
        TextView.OnEditorActionListener {

    protected static final String TAG = LoginInfoActivity.class.getSimpleName();

    /**
     * Holds the activity itself so the anonymous task listener can reach it as
     * LoginInfoActivity.this.context.
     */
    private Context context;

    private Button btnLogout, btnEdit, btnSubmit, btnCancel;
    private ImageView btnBack;
    private InputMethodManager imm;
    private EditText etPhone, etName, etDepartment, etEmail;
    private TextView tvAccount, tvTitle;

    private ScrollView scrollView;

    /**
     * False means read-only view mode; changeState is the only method that flips it.
     */
    private boolean isInEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView();
        injectView();
        setGestureDetector();
    }

    /**
     * Protected so a subclass can supply another layout, which must still contain every id that
     * injectView looks up.
     */
    protected void setContentView() {
        setContentView(R.layout.setting_bind_info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so text typed but not submitted is replaced by the stored values.
        configView();

    }

    private GestureDetector gestureDetector;

    private void setGestureDetector() {
        // The override only calls the superclass version, so fling handling is whatever
        // MyGestureListener does.
        gestureDetector = new GestureDetector(this, new MyGestureListener(this) {
            @Override
            public boolean onFling2Down() {
                return super.onFling2Down();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back acts like cancel: it reloads the stored values, then leaves edit
        // mode, and the activity stays open.
        if (isInEditMode) {
            configView();
            changeState();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // The detector's return value is ignored, so every touch still reaches the views
            // normally.
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Does not touch isInEditMode, so callers that leave edit mode pair it with changeState.
     */
    private void configView() {
        tvAccount.setText(SaveLoginInfo.getUsername(this));

        // The phone is stored as a number, so 0 or a negative value shows an empty field; a stored
        // 5551234 shows as "5551234".
        if (SaveLoginInfo.getPhoneNumber(this) > 0) {
            etPhone.setText(SaveLoginInfo.getPhoneNumber(this) + "");
        } else {
            etPhone.setText("");
        }
        etPhone.setEnabled(false);
        etName.setText(SaveLoginInfo.getName(this));
        etName.setEnabled(false);
        etDepartment.setText(SaveLoginInfo.getDepartment(this));
        etDepartment.setEnabled(false);
        etEmail.setText(SaveLoginInfo.getEmail(this));
        etEmail.setEnabled(false);
    }

    /**
     * The four info rows reuse one row layout, so each label and EditText is looked up inside its
     * own row container by the shared ids labelInfo and editInfo.
     */
    private void injectView() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.login_account);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        tvAccount = (TextView) findViewById(R.id.tvAccount);
        btnBack = (ImageView) findViewById(R.id.btnDone);
        btnBack.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btnLeft);
        btnCancel.setText("取消");
        btnCancel.setOnClickListener(this);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(this);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);
        LinearLayout layoutName = (LinearLayout) findViewById(R.id.infoName);
        TextView infoNameLabel = (TextView) layoutName.findViewById(R.id.labelInfo);
        infoNameLabel.setText(R.string.name_label);
        etName = (EditText) layoutName.findViewById(R.id.editInfo);
        etName.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        View layoutSchool = findViewById(R.id.infoSchool);
        etDepartment = (EditText) layoutSchool.findViewById(R.id.editInfo);
        TextView infoSchoolLabel = (TextView) layoutSchool.findViewById(R.id.labelInfo);
        infoSchoolLabel.setText(R.string.school_label);
        etDepartment.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        View layoutPhone = findViewById(R.id.infoPhone);
        etPhone = (EditText) layoutPhone.findViewById(R.id.editInfo);
        TextView infoPhoneLabel = (TextView) layoutPhone.findViewById(R.id.labelInfo);
        infoPhoneLabel.setText(R.string.phone_label);
        etPhone.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        View layoutEmail = findViewById(R.id.infoEmail);
        etEmail = (EditText) layoutEmail.findViewById(R.id.editInfo);
        TextView infoEmailLabel = (TextView) layoutEmail.findViewById(R.id.labelInfo);
        infoEmailLabel.setText(R.string.email_label);
        // Email is the last field in the IME "next" chain, and its Done action is routed to
        // onEditorAction, which submits.
        etEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etEmail.setOnEditorActionListener(this);

    }

    /**
     * The input method manager is fetched lazily on first use and kept for the posted show and
     * hide calls.
     */
    private void changeState() {
        if (imm == null) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (!isInEditMode) {
            isInEditMode = true;
            tvTitle.setText(R.string.edit_account);
            btnEdit.setVisibility(View.GONE);
            btnBack.setVisibility(View.GONE);
            btnCancel.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.GONE);
            // Each enabled field takes focus in turn, so the last enabled one in the order email,
            // phone, department, name keeps it. For example, if name is not editable but
            // department is, department ends up focused.
            requestFocuse(etEmail, SaveLoginInfo.getEmailEditable(context));
            requestFocuse(etPhone, SaveLoginInfo.getPhoneNumberEditable(context));
            requestFocuse(etDepartment, SaveLoginInfo.getDepartmentEditable(context));
            requestFocuse(etName, SaveLoginInfo.getNameEditable(context));
            
            // Posted to the view queue so the keyboard is requested after the focus changes have
            // settled; it acts only if some view currently has focus.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (getCurrentFocus() != null) {
                        imm.showSoftInput(getCurrentFocus(), 0);
                    }
                }
            });
        } else {
            isInEditMode = false;
            tvTitle.setText(R.string.login_account);
            btnEdit.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.GONE);
            btnLogout.setVisibility(View.VISIBLE);
            // Leaving edit mode disables all four fields whatever their editable flags say.
            etPhone.setEnabled(false);
            etName.setEnabled(false);
            etDepartment.setEnabled(false);
            etEmail.setEnabled(false);
            
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }
            });
        }
    }

    /**
     * Enables or disables the view by the flag and requests focus only when it is enabled.
     */
    private void requestFocuse(View view, boolean enable) {
        view.setEnabled(enable);
        if (enable) {
            view.requestFocus();
        }
    }

    private void submitModifyInfo() {
        String name = etName.getText().toString();
        String phone = etPhone.getText().toString();
        final String department = etDepartment.getText().toString();
        final String email = etEmail.getText().toString();

        // The checks run email, name, phone, department, and each later failure overwrites msg.
        // With both name and department empty, only the department message is shown.
        String msg = null;
        if (email.equals("")) {
            msg = "邮箱不能为空";
        } else if (!isEmailLegality(email)) {
            msg = "邮箱格式不合法";
        }

        if (name.equals("")) {
            msg = "姓名不能为空";
        }
        if (phone.equals("")) {
            msg = "电话不能为空";
        }
        if (department.equals("")) {
            msg = "院系不能为空";
        }

        if (msg != null) {
            ToastManager.showTextToast(context, msg);
        } else {
            // Edit mode is left before the comparison, so even unchanged input exits editing.
            changeState();
            // The stored phone is compared as String.valueOf of its long. A stored 5551234 equals
            // "5551234", but "05551234" counts as a change and triggers a submit.
            if (SaveLoginInfo.getName(context).equals(name)
                    && String.valueOf(SaveLoginInfo.getPhoneNumber(context)).equals(phone)
                    && SaveLoginInfo.getDepartment(context).equals(department)
                    && SaveLoginInfo.getEmail(context).equals(email)) {
                return;
            }
            // Final copies so the anonymous listener can capture the name and phone.
            final String _name = name;
            final String _phone = phone;
            PersonalInfoSubmitTask submitTask = new PersonalInfoSubmitTask();
            submitTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {
                @Override
                public void onPostExecute(Object result) {
                    // Only a result equal to Boolean true counts as success. Null or any other
                    // value shows the failure toast, and configView puts the stored values back
                    // into the fields.
                    if (result != null && result.equals(true)) {
                        StatWrapper.onChangeAccountInfo(LoginInfoActivity.this);
                        SaveLoginInfo.saveDepartment(LoginInfoActivity.this.context, department);
                        SaveLoginInfo.saveName(LoginInfoActivity.this.context, _name);
                        SaveLoginInfo.saveEmail(LoginInfoActivity.this.context, email);
                        long lPhone = 0;
                        // An empty phone, or one that is not a plain decimal long (such as
                        // "138-0000-0000"), is saved as 0, as a login reads it; configView later
                        // shows 0 as an empty field.
                        if (_phone != null && !"".equals(_phone)) {
                            try {
                                lPhone = Long.valueOf(_phone);
                            } catch (NumberFormatException e) {
                            }
                        }
                        SaveLoginInfo.savePhoneNum(LoginInfoActivity.this.context, lPhone);
                        // Sent after every successful save, whichever field actually changed.
                        LoginInfoActivity.this.context.sendBroadcast(new Intent("email_modify_success"));
                        
                    } else {
                        ToastManager.showTextToast(LoginInfoActivity.this.context, "修改失败");
                        LoginInfoActivity.this.configView();
                    }

                }
            });
            // The task receives the four strings in the order name, phone, department, email.
            submitTask.execute(name, phone, department, email);
            L.i(TAG, "name:" + name + ", " + phone + ", " + department);
        }

    }
    
    /**
     * Accepts any non-empty string containing "@"; for example, "a@" passes.
     */
    private boolean isEmailLegality(String email){
        if (StringUtil.isEmpty(email) || (!email.contains("@"))) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by which of the activity's own views was clicked.
        if (v.equals(btnBack)) {
            finish();
        } else if (v.equals(btnCancel) || v.equals(btnEdit)) {
            // Edit and cancel share this path. From view mode it enters edit mode with fresh
            // stored values; from edit mode it discards the edits and returns to view mode.
            configView();
            changeState();
        } else if (v.equals(btnSubmit)) {
            submitModifyInfo();
        } else if (v.equals(btnLogout)) {
            // The area and school id string resources must parse as ints, or Integer.valueOf
            // throws before any logout step runs.
            SaveLoginInfo.saveUserInfo(context, "guest", "", Integer.valueOf(getString(R.string.area_id)),
                    Integer.valueOf(getString(R.string.school_id)), 0, "");
            // The order matters: getWebAppString reads SaveLoginInfo after the guest values and
            // UNLOGIN mode are saved, so it receives the guest username and the resource school
            // id.
            SaveLoginInfo.saveMode(context, SaveLoginInfo.UNLOGIN);
            LoginHelper loginHelper = LoginHelper.getInstance();
            loginHelper.getWebAppString(SaveLoginInfo.getSchoolId(context),
                    SaveLoginInfo.getUsername(context), context);
            PushProxy pushProxy = new PushProxy();
            pushProxy.cancelClient(getApplicationContext());
            finish();
            StatWrapper.onUserLogout(this);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the Done action after submitting, and any other action falls
        // through to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitModifyInfo();
            return true;
        }
        return false;
    }

}
