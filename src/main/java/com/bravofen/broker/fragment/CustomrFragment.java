/*
 * Shows the user's customers in a pull-to-refresh expandable list, grouped under the first ten
 * characters of each ReportTime. The list can be narrowed by a type picked from a drop-down popup
 * and by a search string. Every load path (view creation, resume, popup pick, search button, pull
 * down, pull up) first sets type, pageIndex and strSearch, then calls houseReportCustomer. That
 * method fetches one page on a worker thread and hands the JSON to a Handler on the calling
 * thread. The handler parses the records into listMap, then rebuilds the adapter for page 1 or
 * notifies it for later pages. The loads counter lets only the newest request's answer be applied.
 */
package com.bravofen.broker.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.CustomerAdapter;
import com.bravofen.broker.bean.CustomerBean;
import com.bravofen.broker.bean.MapBean;
import com.bravofen.broker.ui.AddCustomerActivity;
import com.bravofen.broker.ui.CustomerDetailActivity;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.utils.Utils;
import com.bravofen.broker.widget.LoadingDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomrFragment extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {

    private LinearLayout lv_ppw_type_0, lv_ppw_type_1, lv_ppw_type_2, lv_ppw_type_3, lv_ppw_type_8, lv_ppw_type_5, lv_ppw_type_6, lv_ppw_type_9, lv_title;

    private TextView txt_title, txt_done;

    private ImageView img_title;

    private Button btn_done, btn_search;

    private EditText edt_search;

    /**
     * Drop-down of the type filters, built in onCreateView, shown under the title bar and closed
     * after a pick.
     */
    PopupWindow pop;

    private ExpandableListView lv_customer;

    PullToRefreshExpandableListView mPullRefreshListView;

    private Context context;

    private LoadingDialog dialog;

    List<CustomerBean> list;

    Map<String, List<CustomerBean>> map;

    /**
     * Search text sent with each request. The search button sets it from the box, while popup
     * picks, resume and pull down reset it to empty.
     */
    String strSearch = "";

    /**
     * Groups shown by the adapter, one MapBean per ReportTime prefix, in the order the prefixes
     * first arrive. The adapter holds this same list, so clearing and refilling it and then
     * notifying is enough to update the view.
     */
    List<MapBean> listMap;

    private CustomerAdapter customerAdapter;

    /**
     * Filter code sent to the server. It starts at 0, matching the title set in initView, and
     * popup picks set it to 0, 1, 2, 3, 5, 6, 8 or 9.
     */
    int type = 0;

    /**
     * 1-based page to request. Pull up raises it before the request, and failed or empty later
     * pages lower it again, never below 1. For example, page 3 failing leaves 2, so the next pull
     * up asks for page 3 again.
     */
    int pageIndex = 1;
    /**
     * Number of customers asked for per page.
     */
    int pageSize = 20;
    int loads = 0; // requests made; only the latest one's answer is used

    /**
     * Group count recorded by setAdapter, used there as the group index for setSelectedChild on
     * pages after the first.
     */
    int endMap;
    int endChiMap;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context is set to the hosting activity before the LoadingDialog and initView, because
        // both use it.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_customer_index, null);
        context = getActivity();
        dialog = new LoadingDialog(context);
        initView(layout);
        // Both lists must exist before the load at the end of this method, because its handler
        // clears and fills listMap.
        list = new ArrayList<>();
        listMap = new ArrayList<>();
        View view = inflater.inflate(R.layout.ppw_customer, null);
        lv_ppw_type_0 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_0);
        lv_ppw_type_1 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_1);
        lv_ppw_type_2 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_2);
        lv_ppw_type_3 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_3);
        lv_ppw_type_5 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_5);
        lv_ppw_type_6 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_6);
        lv_ppw_type_8 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_8);
        lv_ppw_type_9 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_9);
        lv_ppw_type_0.setOnClickListener(this);
        lv_ppw_type_1.setOnClickListener(this);
        lv_ppw_type_2.setOnClickListener(this);
        lv_ppw_type_3.setOnClickListener(this);
        lv_ppw_type_5.setOnClickListener(this);
        lv_ppw_type_6.setOnClickListener(this);
        lv_ppw_type_8.setOnClickListener(this);
        lv_ppw_type_9.setOnClickListener(this);
        // The popup fills the parent. A non-null background together with focus lets it take key
        // events and be closed by touches outside it.
        pop = new PopupWindow(view,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, false);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);

        // Any key pressed while the popup has focus closes it. Returning false lets the event
        // carry on to other handlers.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                pop.dismiss();
                return false;
            }
        });

        // The title bar toggles the filter popup open and closed.
        lv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    pop.showAsDropDown(view);
                }
            }
        });
        //下拉listview加载
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The three labels are set only on the footer proxy (start false, end true), which is the
        // pull-up-for-next-page end. The header keeps the library's default texts.
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("加载中...");
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开加载");
        mPullRefreshListView.setOnRefreshListener(this);
        //点击事件
        lv_customer.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Returning true consumes the group click, so the default collapse never happens and
            // groups stay expanded.
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
        lv_customer.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                // Looks up the tapped child through the adapter and opens its detail screen with
                // the customer's cid.
                Intent intent = new Intent(context, CustomerDetailActivity.class);
                intent.putExtra("cid", customerAdapter.getChild(groupPosition, childPosition).getCid());
                startActivity(intent);
                return false;
            }
        });
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search starts again at page 1 and keeps the current type, so it searches
                // within the chosen filter. When offline it only shows a toast.
                pageIndex = 1;
                strSearch = edt_search.getText().toString().trim();
                if (!Utils.isNetworkConnected(getActivity())) {
                    UIHelper.ToastMessage(context, getResources().getString(R.string.connected));
                } else {
                    dialog.show();
                    houseReportCustomer();
                }
            }
        });
        // First load when the view is created. onResume follows and loads again, so the second
        // request raises loads and the answer to this first request is dropped.
        if (!Utils.isNetworkConnected(getActivity())) {
            UIHelper.ToastMessage(context, getResources().getString(R.string.connected));
        } else {
            dialog.show();
            houseReportCustomer();
        }
        return layout;
    }


    /**
     * Handles only the eight popup rows registered above. It resets paging and search, sets the
     * title and type for the picked row, reloads and closes the popup. For example, picking
     * lv_ppw_type_5 requests page 1 of type 5 with no search text.
     */
    @Override
    public void onClick(View view) {
        dialog.show();
        pageIndex = 1;
        strSearch = "";
        edt_search.setText(null);
        // An id not matched by any case leaves type and title as they were, but the reload below
        // still runs.
        switch (view.getId()) {
            case R.id.lv_ppw_type_0:
                txt_title.setText(getResources().getString(R.string.customer_ppw_type_0));
                type = 0;
                break;
            case R.id.lv_ppw_type_1:
                txt_title.setText(getResources().getString(R.string.customer_ppw_type_1));
                type = 1;
                break;
            case R.id.lv_ppw_type_2:
                txt_title.setText(getResources().getString(R.string.customer_ppw_type_2));
                type = 2;
                break;
            case R.id.lv_ppw_type_3:
                txt_title.setText(getResources().getString(R.string.customer_ppw_type_3));
                type = 3;
                break;
            case R.id.lv_ppw_type_5:
                txt_title.setText(getResources().getString(R.string.customer_ppw_type_5));
                type = 5;
                break;
            case R.id.lv_ppw_type_8:
                txt_title.setText(getResources().getString(R.string.customer_ppw_type_8));
                type = 8;
                break;
            case R.id.lv_ppw_type_6:
                txt_title.setText(getResources().getString(R.string.customer_ppw_type_6));
                type = 6;
                break;
            case R.id.lv_ppw_type_9:
                txt_title.setText(getResources().getString(R.string.customer_ppw_type_9));
                type = 9;
                break;
        }
        houseReportCustomer();
        if (pop.isShowing()) {
            pop.dismiss();
        }
    }

    /**
     * Finds the fragment's views. The list used everywhere else is the refreshable view inside the
     * pull-to-refresh wrapper, and its group indicator arrow is removed. The add button opens
     * AddCustomerActivity with fid 0.
     */
    void initView(LinearLayout layout) {
        txt_title = (TextView) layout.findViewById(R.id.txt_title);
        txt_title.setText(getResources().getString(R.string.customer_ppw_type_0));
        lv_title = (LinearLayout) layout.findViewById(R.id.lv_title);
        mPullRefreshListView = (PullToRefreshExpandableListView) layout
                .findViewById(R.id.lv_customer);
        lv_customer = mPullRefreshListView.getRefreshableView();
        lv_customer.setGroupIndicator(null);

        edt_search = (EditText) layout.findViewById(R.id.edt_search);

        txt_done = (TextView) layout.findViewById(R.id.txt_done);
        txt_done.setText("添加");

        btn_done = (Button) layout.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddCustomerActivity.class);
                intent.putExtra("fid",0);
                startActivity(intent);
            }
        });

        img_title = (ImageView) layout.findViewById(R.id.img_title);

        btn_search = (Button) layout.findViewById(R.id.btn_search);
    }

    /**
     * Groups the given customers by the first ten characters of ReportTime, scanning map's
     * existing keys for a match before starting a new list. substring throws if a ReportTime is
     * shorter than ten characters. It then shows listMap in a new adapter and expands map.size()
     * groups.
     */
    void setAdapter(List<CustomerBean> list) {
        int i;
        map = new HashMap<>();
        for (i = 0; i < list.size(); i++) {
            final CustomerBean customerBean = list.get(i);
            boolean bl = true;
            for (String key : map.keySet()) {
                if (key.equals(customerBean.getReportTime().substring(0, 10))) {
                    map.get(key).add(customerBean);
                    bl = false;
                    break;
                }
            }
            if (bl) {
                List<CustomerBean> childList = new ArrayList<>();
                childList.add(customerBean);
                map.put(customerBean.getReportTime().substring(0, 10), childList);
            }
        }
        customerAdapter = new CustomerAdapter(context, listMap);
        lv_customer.setAdapter(customerAdapter);
        //展开
        for (i = 0; i < map.size(); i++) {
            lv_customer.expandGroup(i);
        }
        // On pages after the first, the selection is moved to the position recorded by the
        // previous call.
        if (pageIndex != 1) {
            lv_customer.setSelectedChild(endMap, endChiMap, true);

        }
        endMap = map.size();
        endChiMap = map.get("").size();
    }

    //我的客源
    private void houseReportCustomer() {
        // Each call takes the next sequence number, and the handler keeps it to compare with loads
        // when the answer arrives.
        final int load = ++loads;
        // The Handler binds to the looper of the thread that calls this method, so the parsing and
        // the UI updates in handleMessage run there rather than on the worker.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // A later request (pull, filter or search) replaced this one: its answer is dropped.
                if (load != loads) {
                    return;
                }

                // Ends the pull spinner, whichever pull started this request.
                if (mPullRefreshListView.isRefreshing()) {
                    mPullRefreshListView.onRefreshComplete();
                }

                // A what of 0 carries the server's JSON text, and -1 carries the AppException.
                if (msg.what == 0) {
                    try {
                        JSONObject jsonObj = new JSONObject(msg.obj.toString());
                        // optString gives "true" for both a JSON boolean and a string, so either
                        // form counts as success.
                        if ("true".equals(jsonObj.optString("Success"))) {
                            JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));

                            // Page 1 replaces everything, so the old groups are dropped before the
                            // new records are merged in.
                            if (pageIndex == 1) {
                                listMap.clear();
                                list.clear();
                            }
                            // An empty page 1 still goes through this branch, which resets the
                            // adapter to an empty list. An empty later page only shows a
                            // no-more-data toast and steps the page back.
                            if (jsonArray.length() != 0 || pageIndex == 1) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each record needs all nine keys. A missing key throws into
                                    // the catch below, and records already merged from this page
                                    // stay in listMap.
                                    JSONObject temp = jsonArray.getJSONObject(i);
                                    CustomerBean customerBean = new CustomerBean();
                                    customerBean.setCid(temp.getInt("Cid"));
                                    customerBean.setName(temp.getString("Nick"));
                                    customerBean.setTel(temp.getString("Tel"));
                                    customerBean.setFid(temp.getInt("Fid"));
                                    customerBean.setFloor(temp.getString("Floor"));
                                    customerBean.setLimitTime(temp.getString("LimitTime"));
                                    customerBean.setReportLimitTime(temp.getString("ReportLimitTime"));
                                    customerBean.setReportTime(temp.getString("ReportTime"));
                                    customerBean.setState(temp.getInt("State"));
                                    // Scans the groups in order for a matching prefix. If the last
                                    // group is reached without a match, a new group is appended.
                                    // Example with groups A and B: a record with prefix A joins A
                                    // at k = 0, while prefix C misses A, misses B at k + 1 == 2
                                    // and becomes group C.
                                    if (listMap.size() != 0) {
                                        for (int k = 0; k < listMap.size(); k++) {

                                            if (customerBean.getReportTime().substring(0, 10)
                                                    .equals(listMap.get(k).getDate())) {
                                                listMap.get(k).getList().add(customerBean);
                                                break;
                                            } else {
                                                if (k + 1 == listMap.size()) {
                                                    MapBean mapBean = new MapBean();
                                                    mapBean.setDate(customerBean.getReportTime().substring(0, 10));
                                                    List<CustomerBean> listCus = new ArrayList<CustomerBean>();
                                                    listCus.add(customerBean);
                                                    mapBean.setList(listCus);

                                                    listMap.add(mapBean);
                                                    break;
                                                }
                                            }

                                        }
                                    } else {
                                        MapBean mapBean = new MapBean();
                                        mapBean.setDate(customerBean.getReportTime().substring(0, 10));
                                        List<CustomerBean> listCus = new ArrayList<CustomerBean>();
                                        listCus.add(customerBean);
                                        mapBean.setList(listCus);

                                        listMap.add(mapBean);
                                    }

                                }

                                // Page 1 gets a fresh adapter over listMap. Later pages reuse the
                                // adapter made by an earlier page 1 and only notify it.
                                if (pageIndex == 1) {
                                    customerAdapter = new CustomerAdapter(context, listMap);
                                    lv_customer.setAdapter(customerAdapter);
                                } else {
                                    customerAdapter.notifyDataSetChanged();
                                }
                                //展开
                                for (int i = 0; i < listMap.size(); i++) {
                                    lv_customer.expandGroup(i);

                                }

                            } else {
                                // The next pull up asks for this page again.
                                pageIndex--;
                                UIHelper.ToastMessage(context, "无更多数据");
                            }
                        } else {
                            // A later page that fails is asked for again on the next pull up.
                            pageIndex = Math.max(1, pageIndex - 1);
                            UIHelper.ToastMessage(context, jsonObj.optString("Message"));
                        }
                    } catch (Exception e) {
                        // A parse failure on a later page also steps back so the same page is
                        // retried.
                        pageIndex = Math.max(1, pageIndex - 1);
                        UIHelper.ToastMessage(context, "解析异常");
                    }
                } else {
                    // The AppException path steps the page back in the same way.
                    pageIndex = Math.max(1, pageIndex - 1);
                    // context is the activity, which still has resources once this fragment is detached.
                    UIHelper.ToastMessage(context, context.getResources().getString(R.string.exception_name));
                }
            }
        };
        // The request runs off the UI thread. type, pageIndex, pageSize and strSearch are read
        // when the thread runs, not when this method is called.
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    // The api_key property is read again for each request.
                    AppContext ac = (AppContext) context.getApplicationContext();
                    String jsonMsg = ac.getCustomerList(ac.getProperty("api_key"), type, pageIndex, pageSize, strSearch);
                    msg.what = 0;
                    msg.obj = jsonMsg;
                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                } finally {
                    // The finally block sends the message even when getCustomerList throws, so the
                    // handler can settle the spinner and pageIndex.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume, including a return from an activity this fragment started, reloads page 1
        // with no search text and keeps the current type.
        pageIndex = 1;
        strSearch = "";
        edt_search.setText(null);
        dialog.show();
        houseReportCustomer();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull down reloads page 1 with the current type and clears the search. The pull spinner
        // is shown instead of the loading dialog.
        pageIndex = 1;
        strSearch = "";
        edt_search.setText(null);
        houseReportCustomer();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Asks for the next page. For example, with pages 1 and 2 loaded this requests 3, and an
        // empty answer shows a toast and returns pageIndex to 2.
        pageIndex++;
        houseReportCustomer();
    }
}
