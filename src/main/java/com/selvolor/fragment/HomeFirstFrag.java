/*
 * Drives the home tab: a list of album categories under a header holding a device avatar, an
 * unread-message dot, search and scan buttons, and an auto-advancing banner pager. onViewCreated
 * builds the header, then testData starts two asynchronous requests whose callbacks copy results
 * into mClassifyList and bannersList on the UI thread. Banner auto-advance runs only once
 * setHandler has supplied a Handler; nextPager, page selection and drag handling all reuse it. A
 * local broadcast receiver, registered in onViewCreated and removed in onDestroyView, refreshes
 * the avatar and the device popup when devices change, and load success or failure is reported to
 * HomeActivity with index 0.
 */
package com.selvolor.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.google.zxing.activity.CaptureActivity;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.chat.ChatMsg;
import com.selvolor.chat.ChatService;
import com.selvolor.entity.Banner;
import com.selvolor.entity.Constants;
import com.selvolor.entity.Device;
import com.selvolor.entity.HabitClassify;
import com.selvolor.entity.Result;
import com.selvolor.habit.SearchActivity;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;
import com.selvolor.settings.BindDeviceActivity;
import com.selvolor.settings.SetDeviceAdapter;
import com.selvolor.tools.CommonUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class HomeFirstFrag extends BaseFrag implements View.OnClickListener, BannerAdapter.OnPagerItemClickLitener {

    private ListView popUpDeviceListView;
    private View headView;
    private ViewPager vpBanner;
    private Handler handler;
    private BasePopupWindow popupWindow;
    private View popUpDeviceView;
    private CircleImageView headIcon;
    private Activity mAcy;

    private BannerAdapter bannerAdapter;
    private HomeFirstAdapter mAdapter;
    private View pbLoading;
    private SetDeviceAdapter setDeviceAdapter;
    private View vwRead;
    private ArrayList<HabitClassify> mClassifyList = new ArrayList<HabitClassify>();
    private boolean isLoaded;
    private List<Banner> bannersList = new ArrayList<>();
    // banner page at the start of a drag, -1 when not dragging
    int dragStartItem = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_first, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAcy = getActivity();
        ((HomeActivity) mAcy).setFragment(this);
        pbLoading = view.findViewById(R.id.pb_loading);
        mAdapter = new HomeFirstAdapter(getActivity(), mClassifyList);

        ListView listView = (ListView) view.findViewById(R.id.lv_theme);
        listView.addHeaderView(initHeadView());
        listView.setAdapter(mAdapter);
        listView.setDivider(null);
        testData();
        registerDataReceiver();
    }

    private void registerDataReceiver() {
        Activity acy = getActivity();
        if(acy != null){
            LocalBroadcastManager.getInstance(acy).registerReceiver(dataReceiver,
                    new IntentFilter("update_devices_action"));
        }
    }

    /**
     * The first call only stores the handler; each later call restarts the four-second banner
     * timer, but only when there are at least two banners.
     */
    public void setHandler(Handler delayHandler) {
        if (this.handler == null) {
            this.handler = delayHandler;
        } else if (bannersList.size() > 1) {
            nextPager();
        }
    }

    /**
     * Inflates the list header and wires its clicks; it must run before initVp, since initVp reads
     * views from this header.
     */
    private View initHeadView() {
        headView = LayoutInflater.from(getActivity()).inflate(R.layout.home_first_head, null);
        headIcon = (CircleImageView) headView.findViewById(R.id.iv_head);
        vwRead = headView.findViewById(R.id.vw_read);
        initDeviceIcon(true);
        headView.findViewById(R.id.ly_search).setOnClickListener(this);
        headView.findViewById(R.id.iv_scan).setOnClickListener(this);
        headIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first tap builds and shows the device popup with the device list as it is at
                // that moment; a tap while it exists dismisses it, and the dismiss listener nulls
                // the field so the next tap rebuilds it with a fresh list.
                if (popupWindow == null) {
                    popupWindow = new BasePopupWindow(getActivity());
                    popUpDeviceView = getActivity().getLayoutInflater().inflate(R.layout.pop_device_list, null);
                    popUpDeviceListView = (ListView) popUpDeviceView.findViewById(R.id.listview_device);
                    popUpDeviceListView.setOnItemClickListener(deviceItemClick);
                    setDeviceAdapter = new SetDeviceAdapter(getActivity(), R.layout.popup_device_list_item);
                    setDeviceAdapter.setDevices(DataManager.instance().getDevices());
                    popUpDeviceListView.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.popup_device_list_bottom, null));
                    popUpDeviceListView.setAdapter(setDeviceAdapter);
                    popupWindow.setContentView(popUpDeviceView);
                    popupWindow.showAsDropDown(headIcon);
                    // From API 18 up the popup stays non-focusable but touchable; older versions
                    // make it focusable instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        popupWindow.setFocusable(false);
                        popupWindow.setTouchable(true);
                    } else {
                        popupWindow.setFocusable(true);
                    }
                    popupWindow.setOutsideTouchable(true);

                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            if (popupWindow != null) {
                                popupWindow = null;
                            }
                        }
                    });
                } else {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            }
        });
        initVp(headView);
        return headView;
    }

    /**
     * A current device whose uid is above 1 gets its picture loaded through Glide, falling back to
     * my_icon on error; any other uid shows my_icon directly. Ends by refreshing the unread dot
     * and, if asked, the popup list.
     */
    private void initDeviceIcon(boolean updateList) {
        if (DataManager.instance().getCurrentDevice().getDeviceUid() > 1L) {
            String devPic = DataManager.instance().getCurrentDevice().getDevPicture();
            Log.i(TAG, "initDeviceIcon, devPic = " + devPic);
            Activity acy = getActivity();
            if(acy != null){
                Glide.with(acy).load(devPic)
                    .error(Glide.with(acy).load(R.drawable.my_icon)).into(headIcon);
            }
        } else {
            headIcon.setImageResource(R.drawable.my_icon);
        }
        setRead(updateList);
    }

    private void initVp(View view) {
        vpBanner = (ViewPager) view.findViewById(R.id.vp_banner);
        bannerAdapter = new BannerAdapter(MyApplication.getInstance());
        bannerAdapter.setOnPagerItemClickLitener(this);
        // Every page selection restarts the timer, so the pager advances four seconds after any
        // change, whether automatic or by swipe.
        vpBanner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                nextPager();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // Dragging cancels the pending advance so it can't jump the page under the
                        // user's finger.
                        handler.removeCallbacksAndMessages(null);
                        dragStartItem = vpBanner.getCurrentItem();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        // If the drag ended on the page it started from, onPageSelected never
                        // fired, so the timer is restarted here; otherwise onPageSelected has
                        // already restarted it.
                        if (dragStartItem == vpBanner.getCurrentItem()) {
                            nextPager();
                        }
                        dragStartItem = -1;
                        break;
                }
            }
        });
        bannerAdapter.setBanners(bannersList);
        vpBanner.setAdapter(bannerAdapter);
        if (bannersList.size() > 0)  {
            Log.i(TAG, "initVp, bannersList.size() > 0");
            // Starts at a large multiple of the banner count, e.g. 3 banners give item 9000.
            vpBanner.setCurrentItem(bannersList.size() * 3000);
        } else {
            Log.i(TAG, "initVp, bannersList.size() <= 0");
        }
    }
    /**
     * desc: 获取banner
     */
    public void getBannerList(){
        OkHttpManager.instance().postAsync(Constants.GET_BANNER_LIST, null, new Callback() {
            @Override
            public void onResponse(Result result) {
                // Parsing happens on the callback's thread; only the list swap and pager update
                // are posted to the UI thread, and nothing is applied once the fragment is
                // detached.
                if (result == null) {
                    Log.e(TAG, "result is null");
                    return;
                }
                if (result.getResultCode() != 0) {
                    Log.e(TAG, "getResultCode not  SUCCESS!");
                    return;
                }
                final List<Banner> banners = JSON.parseArray(result.getData().getString("bannerList"), Banner.class);
                Log.i(TAG, "bannersList = " + bannersList);

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bannersList.clear();
                            bannersList.addAll(banners);
                            bannerAdapter.notifyDataSetChanged();
                            // Jumps back to count × 3000 after each reload, e.g. 4 banners give
                            // item 12000.
                            vpBanner.setCurrentItem(bannersList.size() * 3000);
                        }
                    });
                }
            }
        });

    }

    /**
     * Clears any queued advance before posting a new one, so at most one advance is pending. The
     * step wraps at Short.MAX_VALUE (32767): item 9000 moves to 9001, and item 32766 moves to 0.
     */
    private void nextPager() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    int item = (vpBanner.getCurrentItem() + 1) % Short.MAX_VALUE;
                    vpBanner.setCurrentItem(item);
                }
            }, 4000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_search:
                startActivity(new Intent(MyApplication.getInstance(), SearchActivity.class));
                break;
            case R.id.iv_scan:
                // Scanning is refused once five or more devices exist; the popup footer applies
                // the same limit.
                if (DataManager.instance().getDevices().size() >= 5) {
                    Log.i(TAG, "devices.size cannot > 5");
                    ((HomeActivity) getActivity()).toast(R.string.most_five);
                } else {
                    startActivity(new Intent(MyApplication.getInstance(), CaptureActivity.class));
                }
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Log.i(TAG, "position = " + position);
        // The position is used directly as an index into bannersList.
        Uri url = Uri.parse(bannersList.get(position).getUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(intent);
    }

    private void testData() {
        // On a recreated view with categories already loaded, no request is sent; the header is
        // only hidden again if the last load failed, since the new header view starts visible.
        if (isLoaded && mClassifyList.size() >= 1) {
            Log.e(TAG, "testData(true)");
            if (isLoadFail && headView != null) {
                headView.setVisibility(View.GONE);
            }
            return;
        }
        isLoaded = true;
        loadAlbumTypeList();
        getBannerList();
    }

    public void loadAlbumTypeList() {
        // The spinner shows only when there is nothing cached to display.
        if (mClassifyList.size() <= 0) {
            if (pbLoading != null) {
                pbLoading.setVisibility(View.VISIBLE);
            }
        } else {
            if (pbLoading != null) {
                pbLoading.setVisibility(View.GONE);
            }
        }
        OkHttpManager.instance().postAsync(Constants.URL_ALBUM_TYPE_LIST, null, new Callback() {
            @Override
            public void onResponse(Result result) {
                // A null result or non-zero result code counts as failure; a successful response
                // with an empty list also counts as failure through onLoadResult.
                if (result == null) {
                    Log.e(TAG, "result is null");
                    onLoadResult(true);
                    return;
                }
                if (result.getResultCode() != 0) {
                    onLoadResult(true);
                    return;
                }
                isLoadFail = false;
                final List<HabitClassify> habitClassifyList = JSON.parseArray(result.getData().getString("albumTypeList"), HabitClassify.class);
                onLoadResult(habitClassifyList.size() <= 0);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty response leaves the previous categories in place rather
                            // than clearing them.
                            if (habitClassifyList.size() >= 1) {
                                mClassifyList.clear();
                                mClassifyList.addAll(habitClassifyList);
                            }
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pending banner advance before the view goes away.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if(dataReceiver != null){
            Activity acy = getActivity();
            if(acy != null){
                LocalBroadcastManager.getInstance(acy).unregisterReceiver(dataReceiver);
            }
        }
    }

    /**
     * Stores the failure flag, hides the spinner and hides the header on failure. Without an
     * activity, only the spinner is hidden, posted to its own view. The HomeActivity call runs on
     * the calling thread, not inside the posted runnable.
     */
    private void onLoadResult(final boolean isFail) {
        isLoadFail = isFail;
        Activity acy = getActivity();
        if (acy == null) {
            if (pbLoading != null) {
                pbLoading.post(new Runnable() {
                    @Override
                    public void run() {
                        pbLoading.setVisibility(View.GONE);
                    }
                });
            }
            return;
        }
        acy.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
                if (headView != null) {
                    headView.setVisibility(isFail ? View.GONE : View.VISIBLE);
                }
            }
        });
        ((HomeActivity) acy).onLoadResult(isFail, 0);
    }

    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "intent is null!");
                return;
            }
            Log.i(TAG, "intent.getAction() = " + intent.getAction());
            // A device update refreshes the avatar and allows the popup list to refresh as well.
            if ("update_devices_action".equals(intent.getAction())) {
                initDeviceIcon(true);
            }
        }
    };
    private AdapterView.OnItemClickListener deviceItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            List<Device> devices = DataManager.instance().getDevices();
            // Positions at or beyond the device count belong to the footer row, which opens
            // binding unless five devices already exist; in that case the method returns before
            // dismissing, so the popup stays open.
            if (position >= devices.size()) {
                if (devices.size() >= 5) {
                    Log.i(TAG, "devices.size cannot > 5");
                    ((HomeActivity) getActivity()).toast(R.string.most_five);
                    return;
                } else {
                    startActivity(new Intent(getActivity(), BindDeviceActivity.class));
                }
            } else {
                // Switching devices stops ChatService if it is running and broadcasts
                // switch_device, then updates only the avatar and dot, without refreshing the
                // list.
                DataManager.instance().setCurrentDevice(devices.get(position));
                Activity acy = getActivity();
                if (acy != null) {
                    if(CommonUtil.isRunning(acy, ChatService.class)){
                        acy.stopService(new Intent(acy, ChatService.class));
                    }
                    LocalBroadcastManager.getInstance(acy).sendBroadcast(new Intent("switch_device"));
                }
                initDeviceIcon(false);
            }
            popupWindow.dismiss();
        }
    };

    /**
     * Shows the unread dot when ChatMsg reports a non-zero count. Refreshing the popup list is
     * throttled to once per 180 ms. A negative difference, where the clock moved backwards, also
     * passes, so mRefreshTime is reset.
     */
    public void setRead(boolean updateList) {
        Activity acy = getActivity();
        if(vwRead == null || acy == null){
            Log.e(TAG, "vwRead=" + vwRead + ", acy=" + acy);
            return;
        }
        int count = ChatMsg.getOtherNum(getActivity());
        vwRead.setVisibility(count != 0 ? View.VISIBLE : View.GONE);
        long cur = System.currentTimeMillis();
        if(cur-mRefreshTime > 180 || cur-mRefreshTime < 0){
            mRefreshTime = cur;
            if(updateList){
                if(setDeviceAdapter != null && popupWindow != null && popupWindow.isShowing()){
                    Log.i(TAG, "notifyDataSetChanged()");
                    setDeviceAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Time in milliseconds of the last throttled refresh; it starts at 0, so the first call always
     * passes.
     */
    private long mRefreshTime;
}
