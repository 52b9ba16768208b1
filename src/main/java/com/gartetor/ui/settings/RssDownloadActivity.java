/*
 * Hosts a fragment that shows the offline RSS download queue and its progress, driven by
 * RssDownloadService. The activity adds the fragment only when none is present and feeds every
 * touch to a gesture detector. The fragment starts the service, binds to it in initData and
 * onResume, and unbinds in onPause. On connection it takes the list and the task manager from the
 * binder, hands over the user settings and a listener, and starts the manager if it is not already
 * running. The listener keeps the progress bar and counter current and closes the screen once
 * downloads are done.
 */
package com.gartetor.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.core.DefaultFragmentActivity;
import com.elnoren.other.util.ConstantModule;
import com.gartetor.BaseRoboApplication;
import com.gartetor.dao.SqliteUserSettingDao;
import com.gartetor.document.RssDownloadCollectionsInfo;
import com.gartetor.document.UserSettingInfo;
import com.gartetor.logic.RssDownloadService;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.util.L;
import com.gartetor.util.MyGestureListener;
import com.superlib.R;

import java.util.List;

public class RssDownloadActivity extends DefaultFragmentActivity {

    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager restores the fragment itself, so this check
        // keeps a second copy from being added.
        if (fm.findFragmentById(android.R.id.content) == null) {
            RssDownloadFragment rssDownloadFragment = new RssDownloadFragment();
            fm.beginTransaction().add(android.R.id.content, rssDownloadFragment).commit();
        }

        gestureDetector = new GestureDetector(RssDownloadActivity.this, new MyGestureListener(this) {
            @Override
            public boolean onFling2Down() {
                return super.onFling2Down();
            }

        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Here a true result from the detector consumes the event, and the views never see it.
        return gestureDetector.onTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
    }

    /**
     * Static so the framework can recreate it without an outer activity instance.
     */
    public static class RssDownloadFragment extends Fragment implements ServiceConnection {
        private static final String TAG = RssDownloadFragment.class.getSimpleName();
        private SqliteUserSettingDao userSettingDao;
        /**
         * Settings for the current user, or a default with wifiOnly 0 when none are stored; handed
         * to the binder on each connection.
         */
        private UserSettingInfo userSettingInfo;
        Button btnSetting;
        LinearLayout layoutContent;
        LinearLayout noDownLoadContent;
        RelativeLayout layoutDownLoad;
        private Context context;
        ListView lvReadOffline;
        ProgressBar pbProcess;
        Button btnCancle;
        ImageView ivBtnDone;
        TextView tvTitle, tvDowningProcess;
        /**
         * The binder's own list, shown by the adapter and read for sizes by the listener
         * callbacks.
         */
        private List<RssDownloadCollectionsInfo> readOfflineList;
        private DownLoadAdapter downloadAdapter;
        private RssDownloadService.DownloadTaskManager downloadTaskManager;
        private RssDownloadService.RssDownloadBinder binder;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return inflater.inflate(R.layout.rss_download, null);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            L.i(TAG, "onActivityCreated");
            super.onActivityCreated(savedInstanceState);
            context = getActivity();
            injectViews();
            initData();
        }

        /**
         * Views are found through the activity rather than the fragment's root, which works
         * because by onActivityCreated the fragment's layout is attached under the content view.
         */
        private void injectViews() {
            layoutContent = (LinearLayout) getActivity().findViewById(R.id.layout_downLoadContent);
            noDownLoadContent = (LinearLayout) getActivity().findViewById(
                    R.id.layout_noDownLoadContent);
            btnSetting = (Button) getActivity().findViewById(R.id.tv_off_line_setting);
            tvTitle = (TextView) getActivity().findViewById(R.id.tvTitle);
            tvTitle.setText("离线下载");
            ivBtnDone = (ImageView) getActivity().findViewById(R.id.btnDone);
            btnCancle = (Button) getActivity().findViewById(R.id.btn_cancleDownLoad);
            pbProcess = (ProgressBar) getActivity().findViewById(R.id.pb_downingProgress);
            tvDowningProcess = (TextView) getActivity().findViewById(R.id.tv_downingProcess);
            lvReadOffline = (ListView) getActivity().findViewById(R.id.lv_downLoadList);
            layoutDownLoad = (RelativeLayout) getActivity().findViewById(R.id.layout_downLoad);
        }

        private void initData() {
            BaseRoboApplication fzApp = (BaseRoboApplication) getActivity().getApplication();
            // Started before binding with flag 0, so the bind only connects to an existing service
            // instead of creating one, and the service is a started service rather than one bound
            // only to this screen.
            context.startService(new Intent(context, RssDownloadService.class));
            fzApp.addService(ConstantModule.RSSDownloadServiceAction);
            String userName = SaveLoginInfo.getUsername(context);
            userSettingDao = SqliteUserSettingDao.getInstance(context.getApplicationContext());
            userSettingInfo = userSettingDao.get(userName);
            // The default settings object is built in memory only; nothing is written to the DAO
            // here.
            if (userSettingInfo == null) {
                userSettingInfo = new UserSettingInfo();
                userSettingInfo.setUsername(userName);
                userSettingInfo.setWifiOnly(0);
            }
            context.bindService(new Intent(context, RssDownloadService.class), this, 0);
            MClickListener m = new MClickListener();
            btnSetting.setOnClickListener(m);
            ivBtnDone.setOnClickListener(m);
            btnCancle.setOnClickListener(m);
        }

        final void showDownloadSetting() {
            Intent intent = new Intent(context, RssDownloadSettingsActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
        }

        private class MClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                if (v.equals(ivBtnDone)) {
                    ((Activity) context).finish();
                } else if (v.equals(btnSetting)) {
                    showDownloadSetting();
                } else if (v.equals(btnCancle)) {
                    if (downloadTaskManager != null) {
                        downloadTaskManager.stop();
                    }
                    ((Activity) context).finish();
                }
            }

        }

        @Override
        public void onDestroy() {
            // The service is stopped only when the manager reports it was canceled; otherwise the
            // started service is left running after the screen closes.
            if (downloadTaskManager != null && downloadTaskManager.isCanceled()) {
                context.stopService(new Intent(context, RssDownloadService.class));
            }
            L.i(TAG, "onDestroy");
            super.onDestroy();
        }

        @Override
        public void onResume() {
            L.i(TAG, "onResume");
            super.onResume();
            context.bindService(new Intent(context, RssDownloadService.class), this, 0);

        }

        @Override
        public void onPause() {
            // Pairs with the bind in onResume.
            context.unbindService(this);
            L.i(TAG, "onPause");
            super.onPause();
        }

        @Override
        public void onStart() {
            L.i(TAG, "onStart");
            super.onStart();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            L.i(TAG, "onCreate");
            super.onCreate(savedInstanceState);
        }

        /**
         * The list is refreshed before it is read, and the settings and listener are set before
         * the manager is started. A manager that is already running is left as is rather than
         * reset and restarted.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            L.i(TAG, "onServiceConnected");
            binder = (RssDownloadService.RssDownloadBinder) service;
            if (binder != null) {
                binder.refreshOfflineList();
                readOfflineList = binder.getReadOfflineList();
                downloadAdapter = new DownLoadAdapter(context, readOfflineList);
                lvReadOffline.setAdapter(downloadAdapter);
                downloadTaskManager = binder.getDownloadTaskManager();
                binder.setUserSettingInfo(userSettingInfo);
                binder.setDownloadListener(new MyRssDownloadListener());
                if (downloadTaskManager != null) {
                    if (!downloadTaskManager.isRunning()) {
                        downloadTaskManager.resetDownloadList();
                        downloadTaskManager.start();
                    }
                }
                if (readOfflineList.size() <= 0) {
                    layoutContent.setVisibility(View.GONE);
                    noDownLoadContent.setVisibility(View.VISIBLE);
                } else {
                    layoutContent.setVisibility(View.VISIBLE);
                    noDownLoadContent.setVisibility(View.GONE);
                    // Each item gets 100 units of bar. With 3 items the max is 300, and a manager
                    // index of 0 shows the counter as "1/3".
                    pbProcess.setMax(100 * readOfflineList.size());
                    pbProcess.setProgress(downloadTaskManager.getTotalItemProgress());
                    tvDowningProcess.setText(String.format("%d/%d",
                            downloadTaskManager.getIndex() + 1, readOfflineList.size()));
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.i(TAG, "onServiceConnected");
            // Clearing the listener stops service callbacks from reaching this fragment.
            if (binder != null) {
                binder.setDownloadListener(null);
            }
        }

        /**
         * Receives the service's download events and updates this fragment's views.
         */
        class MyRssDownloadListener implements RssDownloadService.RssDownloadListener {
            private MyRssDownloadListener() {
            }

            @Override
            public void onWifiOnlyDownload() {
                // Offers to open the download settings screen; declining just dismisses the
                // dialog.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.title_error)
                        .setMessage(R.string.current_wifi_only_go_setting)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDownloadSetting();
                            }
                        }).setNegativeButton(R.string.no, null).create().show();
            }

            @Override
            public void onReadOfflineListChanged() {
                if (downloadAdapter != null) {
                    downloadAdapter.notifyDataSetChanged();
                }
                // The max is recomputed because the list may have grown or shrunk.
                pbProcess.setMax(100 * readOfflineList.size());
                tvDowningProcess.setText(String.format("%d/%d",
                        downloadTaskManager.getIndex() + 1, readOfflineList.size()));

                // Finishing happens when the index reaches the last item. With 4 items, index 3
                // gives 4 == 4. The -1 check keeps an empty list, where -1 + 1 == 0, from counting
                // as done.
                if (downloadTaskManager.getIndex() + 1 == readOfflineList.size()
                        && downloadTaskManager.getIndex() != -1) {
                    downloadDone();
                }

            }

            @Override
            public void onDownloadProgress(int docId, String docName, int progress) {
                if (downloadAdapter != null) {
                    downloadAdapter.notifyDataSetChanged();
                }
                pbProcess.setProgress(progress);
                if (progress == 100 && ((docId + 1) == readOfflineList.size())) {
                }
                // The counter is based on the reported docId, not on the manager's index.
                tvDowningProcess.setText(String.format("%d/%d", docId + 1, readOfflineList.size()));
            }

            @Override
            public void onDownloadDone() {
                downloadDone();
            }

            /**
             * Closes the screen only when at least one item was downloaded and the fragment is
             * still attached to an activity.
             */
            public void downloadDone() {
                if (downloadTaskManager.getDownloadCount() > 0) {
                    if (getActivity() != null) {
                        ((Activity) context).finish();
                    }
                }
            }
        }

    }

}
