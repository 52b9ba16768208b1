/*
 * One inflated row of the transfer list. setpInfo binds the title, updateProgress sets the bar's
 * maximum and position, and the cancel button routes to ProgressControl by direction.
 */
package com.elnoren.booktransfer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.readerex.R;

/**
 * 进度界面的一行：书名、进度条和取消按钮
 */
public class ProgressItemView extends LinearLayout {
	private ProgressInfo pInfo;
	private ProgressControl pControl;

	public ProgressItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child views exist only after inflation, so the listener is attached here; pInfo and
		// pControl must be set before the button is pressed.
		findViewById(R.id.transfer_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Direction 0 is a send; any other value is treated as an accept.
				if (pInfo.getTransfer_direction() == 0) {
					pControl.cancelSend(pInfo.getSsid());
				} else {
					pControl.cancelAccept(pInfo.getSsid());
				}
			}
		});
	}

	public ProgressInfo getpInfo() {
		return pInfo;
	}

	public void setpInfo(ProgressInfo pInfo) {
		this.pInfo = pInfo;
		((TextView) findViewById(R.id.transfer_title)).setText(pInfo.getBookTitle());
	}

	public void setpControl(ProgressControl pControl) {
		this.pControl = pControl;
	}

	public void updateProgress(ProgressInfo pInfo) {
		this.pInfo = pInfo;
		ProgressBar pb = (ProgressBar) findViewById(R.id.transfer_progress);
		pb.setMax(pInfo.getBookSize());
		pb.setProgress(pInfo.getCurProgress());
	}
}
