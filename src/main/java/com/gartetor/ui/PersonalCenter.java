/*
 * Lists each entry's show name from the "pcInfo" extra. Rows keep the extra's order, so a tapped
 * position indexes straight back into pcInfo.
 */
package com.gartetor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.document.PersonalCenterInfo;
import com.superlib.R;

import java.util.ArrayList;

/**
 * 个人中心：列出借阅信息的各个链接（"pcInfo"），点击打开其页面
 */
public class PersonalCenter extends DefaultActivity implements AdapterView.OnItemClickListener {
	/**
	 * Entries in row order, read from the Intent once in onCreate.
	 */
	private ArrayList<PersonalCenterInfo> pcInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.titled_list);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.borrowing_information);
		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The extra must be present, since the loop below dereferences the list.
		pcInfo = getIntent().getParcelableArrayListExtra("pcInfo");
		ArrayList<String> names = new ArrayList<String>();
		for (PersonalCenterInfo info : pcInfo) {
			names.add(info.getShowName());
		}
		ListView lvContent = (ListView) findViewById(R.id.lvContent);
		lvContent.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		lvContent.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PersonalCenterInfo info = pcInfo.get(position);
		Intent intent = new Intent(this, BorrowingInformationWebViewer.class);
		// The entry's lending URL is the page to load, and its show name becomes the page title.
		intent.putExtra("url", info.getOpaclendurl());
		intent.putExtra("title", info.getShowName());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
	}

	@Override
	public void onBackPressed() {
		// finish comes first, then a custom animation that replaces the default close transition.
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}
}
