/*
 * Shows a full-width bottom popup that lists the three labels in menuStrs and turns a tap on one
 * of them into an action. The constructor inflates the layout, configures the window, fills menus
 * through initMenu and binds that list with a SimpleAdapter. onMenuClickListener then dispatches
 * by list position and dismisses the popup. The positions in the click handler must match the
 * order of menuStrs. The context passed in must be an Activity, because two branches cast it.
 */
package com.elnoren.bookshelf.imports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.elnoren.bookshelf.BookShelfManager;
import com.elnoren.bookshelf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddBookPopupMenu extends PopupWindow {
    
    /**
     * Order matters: indices 0, 1 and 2 here are the positions the click listener branches on.
     */
    private String[] menuStrs = new String[] { "免费书城", "浏览本地书籍", "自动扫描本地书籍" };

    private ListView lvMenu;
    private Context context;
    private List<Map<String, String>> menus;
    private SimpleAdapter adapter;

    @SuppressWarnings("deprecation")
    public AddBookPopupMenu(Context context) {
        super(context);
        this.context = context;
        
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.add_book_menu, null);
        
        setContentView(root);
        
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A focusable window with a non-null, fully transparent background and outside touch
        // enabled lets a tap outside the window close the popup.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setAnimationStyle(R.style.popupwindow_bottom_anmation);
        
        lvMenu = (ListView) root.findViewById(R.id.lvMenu);
        
        // initMenu fills this list, so it must exist before that call and before the adapter is
        // built around it.
        menus = new ArrayList<Map<String,String>>();
        initMenu();
        
        adapter = new SimpleAdapter(context, menus, R.layout.add_book_menu_item, new String[]{"data"}, new int[]{R.id.text});
        lvMenu.setAdapter(adapter);
        lvMenu.setOnItemClickListener(onMenuClickListener);
    }
    
    /**
     * Wraps each label in its own map under key "data", the key the SimpleAdapter binds to
     * R.id.text in each row.
     */
    private void initMenu(){
        Map<String, String> menuMap;
        for(String str : menuStrs){
            menuMap = new HashMap<String, String>();
            menuMap.put("data", str);
            menus.add(menuMap);
        }
    }
    
    private AdapterView.OnItemClickListener onMenuClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> lv, View item, int position, long id) {
            if(position == 0){ //免费书城
                BookShelfManager.getInstance().onAddBookAction(getContentView().getContext());
            }else if(position == 1){ //浏览本地书籍
                Intent intent = new Intent(context, ImportLocalBooksActivity.class);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
            }else if(position == 2){ //自动扫描本地书籍
                ScanBookPopupWindow scanPopup = new ScanBookPopupWindow(context);
                scanPopup.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            }
            
            // Runs after every branch, including a position with no action, so any tap closes the
            // menu.
            dismiss();
        }
    };
}
