/*
 * Adapts a list of ImportFileInfo entries to rows of a local-file picker and keeps the set of
 * files the user has ticked. getView reuses row views through the ListItemView holder. It shows
 * folders with an arrow and a child count, and files with a size, a checkbox and an imported
 * marker. setSelect toggles an entry's membership and refreshes the list, and the other selection
 * methods expose or reset the same set. clearSelectedFiles does not refresh the rows by itself.
 */
package com.elnoren.bookshelf.imports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.bookshelf.R;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileAdapter extends BaseAdapter {

    private static final String TAG = "System.out";
    /**
     * Shared by all instances; it always gives two decimals with grouping, e.g. 1234.5 becomes
     * "1,234.50".
     */
    private static final DecimalFormat df = new DecimalFormat("#,##0.00");

    private List<ImportFileInfo> files;
    private LayoutInflater infalter;
    private Context context;
    /**
     * Holds the ticked entries; lookups here use the equals and hashCode of ImportFileInfo.
     */
    private Set<ImportFileInfo> selectedFiles;

    public FileAdapter(Context context, List<ImportFileInfo> files) {
        this.context = context;
        this.files = files;
        infalter = LayoutInflater.from(context);
        selectedFiles = new HashSet<ImportFileInfo>();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListItemView lv;

        // Row views are recycled, so the branches below set each widget's visibility both ways;
        // leaving one out would carry state over from a row shown earlier.
        if (convertView == null) {

            lv = new ListItemView();
            convertView = infalter.inflate(R.layout.add_book_local_item, null);
            lv.cbSelector = (CheckBox) convertView.findViewById(R.id.cbSelector);
            lv.ivFileIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            lv.tvFileName = (TextView) convertView.findViewById(R.id.tvFileName);
            lv.tvFileInfo = (TextView) convertView.findViewById(R.id.tvFileInfo);
            lv.tvFileSize = (TextView) convertView.findViewById(R.id.tvFileSize);
            lv.ivRightArrow = (ImageView) convertView.findViewById(R.id.ivRightArrow);
            lv.tvState = (TextView) convertView.findViewById(R.id.tvState);

            convertView.setTag(lv);
        } else {
            lv = (ListItemView) convertView.getTag();
        }

        if (files != null && files.get(position) != null) {
            ImportFileInfo file = files.get(position);

            lv.tvFileName.setText(file.getName());

            if (file.isDirectory()) {
                lv.cbSelector.setVisibility(View.INVISIBLE);
                lv.tvState.setVisibility(View.INVISIBLE);
                lv.ivRightArrow.setVisibility(View.VISIBLE);
                lv.ivFileIcon.setImageResource(R.drawable.folder_icon);
                lv.tvFileSize.setVisibility(View.INVISIBLE);
                lv.tvFileInfo.setVisibility(View.VISIBLE);
                // Folder rows pass the child count as the argument of the has_some_files_folder
                // format string.
                lv.tvFileInfo.setText(context.getString(R.string.has_some_files_folder,
                        Integer.valueOf(file.getChildCount())));
            } else {
                lv.ivRightArrow.setVisibility(View.INVISIBLE);
                lv.ivFileIcon.setImageResource(R.drawable.file_icon);
                lv.tvFileInfo.setVisibility(View.GONE);
                lv.tvFileSize.setVisibility(View.VISIBLE);
                lv.tvFileSize.setText("(" + bytesString(file.length()) + ")");

                // The checkbox follows selectedFiles rather than its own state, because a recycled
                // view may still show the previous row's check.
                if (selectedFiles.contains(file)) {
                    lv.cbSelector.setChecked(true);
                } else {
                    lv.cbSelector.setChecked(false);
                }

                // Files already imported hide the checkbox and show tvState instead, so they
                // cannot be ticked from this row.
                if (file.isImported()) {
                    lv.tvState.setVisibility(View.VISIBLE);
                    lv.cbSelector.setVisibility(View.INVISIBLE);
                } else {
                    lv.tvState.setVisibility(View.INVISIBLE);
                    lv.cbSelector.setVisibility(View.VISIBLE);
                }
            }
        }

        return convertView;
    }

    /**
     * Divides by 1024 until the value is below 1024 or the largest unit T is reached. For example,
     * 1536 gives 1.50K, 500 gives 500.00B and 3,221,225,472 gives 3.00G.
     */
    private String bytesString(long nBytes) {
        String[] sSizes = {
                "B", "K", "M", "G", "T"
        };
        int i = 0;
        float fSize = nBytes;
        while (i < sSizes.length - 1 && fSize >= 1024) {
            fSize /= 1024;
            i++;
        }
        String result = df.format(fSize);
        return "" + result + sSizes[i];
    }

    /**
     * Toggles the file in the selection and calls notifyDataSetChanged so that its row's checkbox
     * is redrawn.
     */
    public void setSelect(ImportFileInfo file) {
        if (selectedFiles.contains(file)) {
            selectedFiles.remove(file);
        } else {
            selectedFiles.add(file);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller affect what getView shows.
     */
    public Set<ImportFileInfo> getSeletcedFiles() {
        return selectedFiles;
    }

    public int getSelectedCount() {
        return selectedFiles.size();
    }

    public void clearSelectedFiles() {
        selectedFiles.clear();
    }

    public final class ListItemView {
        public CheckBox cbSelector;
        public ImageView ivFileIcon;
        public TextView tvFileName;
        public TextView tvFileInfo;
        public TextView tvFileSize;
        public ImageView ivRightArrow;
        public TextView tvState;
    }
}
