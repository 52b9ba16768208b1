/*
 * Requests delivery of a page range from a book, using the total page count ("pageNum") and base
 * address ("transferUrl") passed in the intent. The user enters start and end pages and sets a
 * switch. Submitting from the button or from the end-page keyboard action checks the range,
 * appends pagesParam formatted with the start, end and a 0/1 switch flag, and runs
 * JsonParser.documentTransfer on a worker thread while a progress dialog shows. The result returns
 * through a Handler on the main thread, which closes the dialog and shows either an alert or a
 * toast. A right fling or back closes the screen with a transition.
 */
package com.gartetor.scholarship.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.ScholarshipWebInterfaces;
import com.gartetor.scholarship.document.DocumentTransferInfo;
import com.gartetor.scholarship.util.JsonParser;
import com.gartetor.util.AnimationHelper;
import com.gartetor.util.L;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.ToastManager;
import com.gartetor.widget.Switch;

public class BookDocumentTransfer extends DefaultActivity implements
        View.OnClickListener, TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Fed every touch from onTouchEvent; a right fling closes the screen.
     */
    private GestureDetector gestureDetector;
    /**
     * Created in onCreate on the main thread, so messages the worker thread sends are handled on
     * the UI thread, where dialogs can be shown.
     */
    private BookDocumentTransferHandler handler;
    private LinearLayout llStartPage, llEndPage;
    private TextView tvState, tvEnd;
    private EditText etStartPageNum, etEndPageNum;
    private Button btnBack, btnSubmit;
    private TextView tvTitle;
    private InputMethodManager imm;
    private String transferUrl;
    /**
     * pageNum is the book's total page count as text; pagesParam is a format string that takes
     * start page, end page and the switch flag, in that order.
     */
    protected String pageNum, pagesParam = ScholarshipWebInterfaces.pagesParam;
    private Switch selectSwitch;
    private TextView tvPageNumNotice;
    /**
     * Mirrors the switch; it is read only when a request is built.
     */
    protected boolean switchOn = false;
    protected ProgressDialog progressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_detail_transfer);
        initView();
        setGestureDetector();
        handler = new BookDocumentTransferHandler();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        progressDlg = new ProgressDialog(this);
        // Cancelling the dialog does not stop a running request; the handler still dismisses the
        // dialog and reports the result when it arrives.
        progressDlg.setCancelable(true);
        Intent intent = getIntent();
        pageNum = intent.getStringExtra("pageNum");
        transferUrl = intent.getStringExtra("transferUrl");
        tvPageNumNotice.setText(getString(R.string.transmit_pagenum_notice, pageNum));
        // Focuses the start-page box and asks for the keyboard, so typing can begin at once.
        etStartPageNum.requestFocus();
        imm.showSoftInput(etStartPageNum, 0);
    }

    /**
     * 设置手势侦测
     */
    private void setGestureDetector() {
        gestureDetector = new GestureDetector(this, new MyGestureListener(this) {
            @Override
            public void onFling2RightDetected() {
                AnimationHelper.finishWithAnimation(BookDocumentTransfer.this);
            }
        });
    }

    /**
     * 相关联控件变量的初始化
     */
    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("文献传递");
        llStartPage = (LinearLayout) findViewById(R.id.startPage);
        llEndPage = (LinearLayout) findViewById(R.id.endPage);
        // Both rows reuse the labelInfo and editInfo ids, so each view is looked up inside its own
        // row.
        tvState = (TextView) llStartPage.findViewById(R.id.labelInfo);
        tvState.setText("起始页");
        etStartPageNum = (EditText) llStartPage.findViewById(R.id.editInfo);
        tvEnd = (TextView) llEndPage.findViewById(R.id.labelInfo);
        tvEnd.setText("结束页");
        etEndPageNum = (EditText) llEndPage.findViewById(R.id.editInfo);
        selectSwitch = (Switch) findViewById(R.id.swh_select);
        selectSwitch.setChecked(false);
        selectSwitch.setOnCheckedChangeListener(this);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setVisibility(View.VISIBLE);
        btnBack = (Button) findViewById(R.id.btnBack);
        tvPageNumNotice = (TextView) findViewById(R.id.tvPageNumNotice);
        btnBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        // Gives the end-page box a search key, which onEditorAction turns into a submit.
        etEndPageNum.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etEndPageNum.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSubmit) {
            onSubmitBtnClick();
        } else if (id == R.id.btnBack) {
            // The progress dialog is dismissed before leaving, so it is not left attached to a
            // closing screen.
            progressDlg.dismiss();
            this.finish();
            overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
        }
    }

    private void onSubmitBtnClick() {
        String startPage = etStartPageNum.getText().toString();
        String endPage = etEndPageNum.getText().toString();
        // Empty fields are rejected before any parsing.
        if (!startPage.equals("") && !endPage.equals("")) {
            // A number beyond int range is past any book's last page.
            int startPageI, endPageI;
            try {
                startPageI = Integer.parseInt(startPage);
                endPageI = Integer.parseInt(endPage);
            } catch (NumberFormatException e) {
                ToastManager.showTextToast(this, "页码无效");
                return;
            }
            // The page count, both ends included, must be 1 to 50. For example, 10 to 59 passes,
            // 10 to 60 gives 51 and fails, and 10 to 10 gives 1 and passes.
            int pages = endPageI - startPageI + 1;
            if (pages > 50) {
                ToastManager.showTextToast(this, "传递页数不能大于50");
            } else if (pages < 1) {
                ToastManager.showTextToast(this, "传递页数不能小于1");
            } else if (pageNum == null || pageNum.equals("")) {
                ToastManager.showTextToast(this, "图书页码初始化失败");
            } else {
                int totalPages = Integer.parseInt(pageNum);
                // Each end must be within the book. For example, with 200 pages, 180 to 210 passes
                // the count check (31 pages) but fails here because 210 > 200.
                if (startPageI > totalPages || endPageI > totalPages) {
                    ToastManager.showTextToast(this, String.format("页码无效，本书共有%d页", totalPages));
                } else {
                    Log.i("Book", "switchOn ："+switchOn);
                    // The typed strings go into the address, not the parsed numbers, so an entry
                    // like "010" is sent as typed.
                    transmitDocument(transferUrl
                            + String.format(pagesParam, startPage, endPage, switchOn ? 1 : 0));
                }
            }
        } else {
            ToastManager.showTextToast(this, "请输入起始页和结束页");
        }
    }

    /**
     * 获取图书传递结果
     * 
     * @param url
     *            获取图书传递结果的地址
     */
    public void transmitDocument(final String url) {
        progressDlg.setMessage("正在处理");
        progressDlg.show();
        // The network request runs off the main thread; the only way its result reaches the UI is
        // through the handler.
        new Thread() {
            @Override
            public void run() {
                L.i("Book", "文献传递url======" + url);
                DocumentTransferInfo transferInfo = JsonParser.documentTransfer(url);
                int code = transferInfo.getCode();
                // Codes 0 and 1 produce the success alert; any other code shows the returned
                // message as a toast.
                if (code == 0 || code == 1) {
                    handler.obtainMessage(BookDocumentTransferHandler.TRANSFER_OK,
                            transferInfo.getMsg()).sendToTarget();
                } else {
                    handler.obtainMessage(BookDocumentTransferHandler.TRANSFER_ERROR,
                            transferInfo.getMsg()).sendToTarget();
                }
            }
        }.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector watches each touch without consuming it, so normal touch handling still
        // runs.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    /**
     * Runs on the main thread. It takes the server message from msg.obj and shows it as an alert
     * for TRANSFER_OK or a toast for TRANSFER_ERROR, closing the progress dialog in both cases.
     */
    class BookDocumentTransferHandler extends Handler {
        private static final int TRANSFER_OK = 1;
        private static final int TRANSFER_ERROR = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case TRANSFER_OK:
                progressDlg.dismiss();
                String message = (String) msg.obj;
                AlertDialog.Builder builder = new AlertDialog.Builder(BookDocumentTransfer.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The alert is shown only while the activity is still alive, because a dialog
                // cannot attach to the window of a finishing screen.
                if (!isFinishing()) {
                    builder.create().show();
                }
                break;
            case TRANSFER_ERROR:
                progressDlg.dismiss();
                String errorMessage = (String) msg.obj;
                ToastManager.showTextToast(BookDocumentTransfer.this, errorMessage);
                break;
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT
                || (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            onSubmitBtnClick();
        }
        return true;
    }

    /**
     * The flag is read only at submit time, where it becomes 1 or 0 in the request.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            switchOn = true;
        } else {
            switchOn = false;
        }
    }

}
