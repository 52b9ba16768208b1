/*
 * Shows load progress over a container, shows a failure message with a tap-to-retry area, and
 * removes itself on success. getInstanceAndCommit adds a new instance, or reattaches an existing
 * one found under a fixed tag. onCreateView binds the views, and onActivityCreated applies an
 * optional starting icon from the arguments. loading, loadFailed and onClick use those views, so
 * they work only after onCreateView has run.
 */
package com.gartetor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartetor.util.L;
import com.superlib.R;

public class LoadStateFragment extends Fragment implements View.OnClickListener, LoadSateCallback {
    /**
     * Set only through the constructor. An instance made with the no-arg constructor leaves it
     * null, which onClick tolerates.
     */
    private OnReloadClickListener listener;
    private static final String KEY_STATE_LOADING = "key_state_loading";
    public static final String LOAD_STATE_TAG = LoadStateFragment.class.getSimpleName();
    private View loadContainer;
    private View progress;
    private ImageView ivLoad;
    private TextView tvLoad;
    private RelativeLayout rlPbWait;

    /**
     * Needed by the framework to recreate the fragment, and leaves the listener null.
     */
    public LoadStateFragment() {
    }

    public LoadStateFragment(OnReloadClickListener listener) {
        this.listener = listener;
    }

    public static Fragment getInstanceAndCommit(OnReloadClickListener listener, FragmentManager fm, int containerViewId) {
        return getInstanceAndCommit(listener, fm, containerViewId, 0);
    }

    public static Fragment getInstanceAndCommit(OnReloadClickListener listener, FragmentManager fm, int containerViewId,
                                                int stateLoadingResource) {
        // An existing instance found by tag keeps its original listener and arguments. The new
        // bundle and listener are applied only when a fresh instance is created.
        Fragment mLoadStateFragment = fm.findFragmentByTag(LOAD_STATE_TAG);
        Bundle bundle = new Bundle();
        // A value of 0 means no starting icon, so the default progress view stays visible.
        bundle.putInt(KEY_STATE_LOADING, stateLoadingResource);
        if (mLoadStateFragment == null) {
            mLoadStateFragment = new LoadStateFragment(listener);
            mLoadStateFragment.setArguments(bundle);
            L.i(LOAD_STATE_TAG, "newInstanceAndCommit add");
            // commitAllowingStateLoss lets this run after the host has saved its state, but the
            // change may then be lost on restore.
            fm.beginTransaction()
                    .add(containerViewId, mLoadStateFragment, LOAD_STATE_TAG)
                    .commitAllowingStateLoss();
        } else {
            L.i(LOAD_STATE_TAG, "newInstanceAndCommit replace");
            fm.beginTransaction()
                    .replace(containerViewId, mLoadStateFragment, LOAD_STATE_TAG)
                    .commitAllowingStateLoss();
        }
        return mLoadStateFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_state, container, false);
        rlPbWait = (RelativeLayout) view.findViewById(R.id.rlPbWait);
        loadContainer = view.findViewById(R.id.loadContainer);
        progress = view.findViewById(R.id.progress);
        ivLoad = (ImageView) view.findViewById(R.id.ivLoad);
        tvLoad = (TextView) view.findViewById(R.id.tvLoad);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes arguments were set, as getInstanceAndCommit does. A nonzero drawable id hides
        // the spinner at start and shows that image instead.
        if (getArguments().getInt(KEY_STATE_LOADING) != 0) {
            progress.setVisibility(View.GONE);
            loadContainer.setVisibility(View.VISIBLE);
            ivLoad.setImageResource(getArguments().getInt(KEY_STATE_LOADING));
        }
        rlPbWait.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks arrive only while rlPbWait is enabled, which loadFailed turns on and loading
        // turns off. The text switches to the loading string before the listener runs.
        tvLoad.setText(R.string.isLoading);
        if (listener != null) {
            listener.onReloadClick();
        }
    }

    @Override
    public void loading(String text, int icon) {
        if (text != null) {
            tvLoad.setText(text);
        } else {
            tvLoad.setText(R.string.isLoading);
        }
        // Icon 0 hides the icon container and shows the spinner, also resetting the image to the
        // fail drawable. A nonzero icon only swaps the image and leaves visibility unchanged.
        if (icon == 0) {
            ivLoad.setImageResource(R.drawable.state_loading_fail);
            loadContainer.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            ivLoad.setImageResource(icon);
        }
        // Disabling the area blocks onClick, so no reload starts while loading.
        rlPbWait.setEnabled(false);
    }

    @Override
    public void loadFailed(String text, int icon) {
        if (text != null) {
            tvLoad.setText(text);
        } else {
            tvLoad.setText(R.string.retry_load);
        }
        // Shows the icon container and hides the spinner for any icon value.
        loadContainer.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        if (icon == 0) {
            ivLoad.setImageResource(R.drawable.state_loading_fail);
        } else {
            ivLoad.setImageResource(icon);
        }
        // Re-enables the tap area so the user can retry.
        rlPbWait.setEnabled(true);
    }

    @Override
    public void loadSuccess(FragmentManager fm) {
        // Removes this fragment through the given manager, so the caller must pass the manager
        // that holds it.
        fm.beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * 点击重载接口
     */
    public interface OnReloadClickListener {
        void onReloadClick();
    }
}
