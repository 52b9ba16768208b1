/*
 * Lists books that a scan already found, taken from the intent instead of read from disk, by
 * flattening the per-folder groups into the inherited list.
 */
package com.elnoren.bookshelf.imports;

import com.elnoren.bookshelf.R;

import java.util.HashMap;
import java.util.List;

/**
 * 扫描结果：扫描到的书（按所在文件夹），勾选后导入书架
 */
public class ScanBookResultActivity extends ImportLocalBooksActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected void showFiles() {
		HashMap<String, List<ImportFileInfo>> item = (HashMap<String, List<ImportFileInfo>>) getIntent().getSerializableExtra("files");
		// Folders themselves are not listed; only their children are.
		for (ImportFileInfo folder : item.get("data")) {
			files.addAll(folder.getChildren());
		}
		tvPath.setText(getString(R.string.import_found_books, files.size()));
		lvFiles.setAdapter(fileAdapter);
	}
}
