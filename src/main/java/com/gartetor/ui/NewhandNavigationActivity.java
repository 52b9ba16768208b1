/*
 * Shows a swipeable walkthrough of images, one page per entry of a drawable resource array, and
 * puts a start button on the last page that opens MainActivity and closes this activity. The
 * activity hosts one NewNavigationFragment under a fixed tag. That fragment reads the image ids
 * into a static array in onCreate. Its pager adapter sizes itself from that array and builds each
 * page from it, and each page fragment compares its name with the array's last index. The array
 * must therefore be filled before the adapter or any page reads it.
 */
package com.gartetor.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.elnoren.core.DefaultFragmentActivity;
import com.gartetor.fragment.abstractFragment.ImageFromResFragment;
import com.gartetor.util.DisplayUtil;
import com.gartetor.util.L;
import com.superlib.R;

public class NewhandNavigationActivity extends DefaultFragmentActivity{
	private final static String TAG = NewhandNavigationActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newhand_navigation);
        FragmentManager fm = getSupportFragmentManager();
        String tag = "newHelper";
        // Looks the fragment up by tag so that a recreated activity, whose fragment the manager
        // restored, does not get a second copy.
        Fragment f = fm.findFragmentByTag(tag);
        if(f == null){
            fm.beginTransaction().add(R.id.fragmentContainer, new NewNavigationFragment(), tag).commit();
            L.i(TAG, "add fragment");
        }else{
            // A restored instance is committed again to the same container under the same tag
            // rather than being created anew.
            fm.beginTransaction().replace(R.id.fragmentContainer, f, tag).commit();
            L.i(TAG, "replace fragment");
        }
    }
    
    public static class NewNavigationFragment extends Fragment{

        /**
         * Static so the static nested MyImageFragment can read it. It is shared by every instance
         * and rewritten on each onCreate.
         */
        private static int[] imageRes;
        protected ViewPager vpContent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TypedArray imgs = getResources().obtainTypedArray(R.array.newhand_navigation_drawables);
            imageRes = new int[imgs.length()];
            for(int i=0; i<imgs.length(); i++){
                // An entry that is not a resource reference gets -1 instead of an id.
                imageRes[i] = imgs.getResourceId(i, -1);
            }
            // The typed array goes back to the system only after every id has been copied out.
            imgs.recycle();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_new_navigation, container, false);
            vpContent = (ViewPager) view.findViewById(R.id.myContentContainer);
            // Uses the child manager so the page fragments belong to this fragment and are saved
            // and restored with it.
            FragmentManager fm = getChildFragmentManager();
            vpContent.setAdapter(new MyPagerAdapter(fm));
            return view;
        }

        public class MyPagerAdapter extends FragmentStatePagerAdapter {

            public MyPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public int getCount() {
                // One page per image, so an empty resource array gives an empty pager.
                return imageRes.length;
            }

            @Override
            public Fragment getItem(int position) {
                // The third argument is the position as text, for example "2" for the third page.
                // onViewCreated compares name with the last index in the same text form.
                return MyImageFragment.newInstance(new MyImageFragment(), imageRes[position], ""+position);
            }
        }
        
        public static class MyImageFragment extends ImageFromResFragment{

            @Override
            protected int getResourceLayout() {
                return R.layout.newhand_navigation_fragment_image;
            }

            @Override
            public void onClick(View v) {
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                // the last page gets a start button
                if(name.equals(""+(imageRes.length-1))){
                    // With five images the last index is 4, so only the page named "4" reaches
                    // this block and gets the button.
                    RelativeLayout container = (RelativeLayout) view.findViewById(R.id.container);
                    Button button = new Button(getActivity());
                    button.setBackgroundResource(R.drawable.selector_blue_4opencourse);
                    button.setText("\u9a6c\u4e0a\u542f\u822a!");
                    button.setTextColor(Color.WHITE);
                    button.setTextSize(16);
                    button.setGravity(Gravity.CENTER | Gravity.BOTTOM);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), MainActivity.class));
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                            // Finishing removes the walkthrough, so pressing back in MainActivity
                            // does not return here.
                            getActivity().finish();
                        }
                    });
                    int p = 10;
                    int h = 40;
                    // Raw pixel padding: 40 on the left and right, 10 on the top and bottom.
                    button.setPadding(h, p, h, p);
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // Lifts the button a quarter of the screen height above the bottom edge. For
                    // example, a 1920 px tall screen gives a 480 px margin.
                    params.bottomMargin = DisplayUtil.getScreenHeightInPx(getActivity())/4;
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    container.addView(button, params);
                }
            }
            
            
        }
    }
    
}
