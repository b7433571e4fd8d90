/*
 * Shows a customer's property reports as an expandable list: each CustomerBean is one group row
 * with a state label, and the single child under it is a progress bar plus a log list fetched from
 * the server each time the child is bound. Network calls run on a new Thread and post one Message
 * back to a Handler made on the calling thread, which parses the JSON and updates views or shows a
 * toast. Groups in states 6 and 7 offer a re-report button: report() sends the request, and on
 * success getCustomerReportHouseList() reloads the shared list and calls notifyDataSetChanged. A
 * loading dialog shown on that click is closed in the workers' finally blocks. A full-screen popup
 * built once in the constructor is shown from the expired-report text.
 */
package com.bravofen.broker.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.R;
import com.bravofen.broker.bean.CustomerBean;
import com.bravofen.broker.bean.HouseLogBean;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups are indexed by position into list; every group has exactly one child, so childPosition is
 * ignored, and ids are all 0 with hasStableIds false.
 */
public class CustomerDetailAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * The caller's list itself, not a copy; getCustomerReportHouseList clears and refills it in
     * place, so the caller sees the reloaded beans too.
     */
    private List<CustomerBean> list;
    /**
     * Shown when a re-report button is tapped and dismissed in the finally blocks of report and
     * getCustomerReportHouseList.
     */
    private LoadingDialog dialog;
    private LayoutInflater listContainer;           //视图容器
    /**
     * Built once and shared by every expired-report row, whose txt_state click shows it.
     */
    PopupWindow pop;
    /**
     * Replaced by each successful log load, whether or not that adapter ends up attached to its
     * ListView.
     */
    private CustomerDetailLogAdpter customerDetailLogAdapter;

    /**
     * Inflates customer_dialog once and wraps it in a focusable, full-screen PopupWindow;
     * btn_dismiss or any key event on its view closes it.
     */
    public CustomerDetailAdapter(Context context, List<CustomerBean> list) {
        this.context = context;
        this.list = list;
        listContainer = LayoutInflater.from(context);
        dialog = new LoadingDialog(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.customer_dialog, null);
        Button btn_dismiss = (Button) view.findViewById(R.id.btn_dismiss);
        btn_dismiss.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });
        pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        pop.setBackgroundDrawable(new BitmapDrawable()); // 响应返回键必须的语句。
        pop.setFocusable(true);
        view.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key event, down or up, dismisses the popup; returning false leaves the event
                // unconsumed so it still travels on.
                pop.dismiss();
                return false;
            }
        });
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children carry no data object; getChildView reads everything from the group's bean.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Binds the one child of a group: reuses or inflates the holder, clears and re-requests the
     * log list, then colours the three progress steps from the group's state.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildHolder childHolder;
        if (convertView == null) {
            childHolder = new ChildHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_customer_detial_chila, null);
            childHolder.img_see = (ImageView) convertView.findViewById(R.id.img_see);
            childHolder.img_divider_see = (ImageView) convertView.findViewById(R.id.img_divider_see);
            childHolder.txt_see = (TextView) convertView.findViewById(R.id.txt_see);
            childHolder.img_cg = (ImageView) convertView.findViewById(R.id.img_cg);
            childHolder.img_divider_cg = (ImageView) convertView.findViewById(R.id.img_divider_cg);
            childHolder.txt_cg = (TextView) convertView.findViewById(R.id.txt_cg);
            childHolder.img_js = (ImageView) convertView.findViewById(R.id.img_js);
            childHolder.txt_js = (TextView) convertView.findViewById(R.id.txt_js);
            childHolder.lv_log = (ListView) convertView.findViewById(R.id.lv_log);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }
        // Drops the log of whichever group this recycled view showed before, so it stays empty
        // until this group's own request returns.
        childHolder.lv_log.setAdapter(null);
        // Starts a network request on every bind of the child, so each expand or rebind fetches
        // again. The result is set on this ListView when it arrives, unless the view has been
        // bound again since.
        getCustomerReportHouseLogList(list.get(groupPosition).getCid(), list.get(groupPosition).getFid(), childHolder.lv_log);
        //进度条初始化
        switch (list.get(groupPosition).getState()) {
            //已报备
            case 1:
            default:
                // Steps run see, cg, js from left to right. State 1 (and any state without a case
                // of its own) shows all three with pic_9/pic_10 and txt_log1, as the layout does.
                // Higher states switch steps to pic_7/pic_8 and txt_log from the left.
                childHolder.img_see.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_9));
                childHolder.img_divider_see.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_10));
                childHolder.txt_see.setTextColor(context.getResources().getColor(R.color.txt_log1));
                childHolder.img_cg.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_9));
                childHolder.img_divider_cg.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_10));
                childHolder.txt_cg.setTextColor(context.getResources().getColor(R.color.txt_log1));
                childHolder.img_js.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_9));
                childHolder.txt_js.setTextColor(context.getResources().getColor(R.color.txt_log1));
                break;
            //已看房
            case 2:
                // State 2 marks only the first step done: see takes pic_7, pic_8 and txt_log while
                // cg and js stay at pic_9 and txt_log1.
                childHolder.img_see.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_7));
                childHolder.img_divider_see.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_8));
                childHolder.txt_see.setTextColor(context.getResources().getColor(R.color.txt_log));
                childHolder.img_cg.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_9));
                childHolder.img_divider_cg.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_10));
                childHolder.txt_cg.setTextColor(context.getResources().getColor(R.color.txt_log1));
                childHolder.img_js.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_9));
                childHolder.txt_js.setTextColor(context.getResources().getColor(R.color.txt_log1));
                break;
            //已成交
            case 3:
                // State 3 marks see and cg done and leaves js pending; js has no divider image
                // because it is the last step.
                childHolder.img_see.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_7));
                childHolder.img_divider_see.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_8));
                childHolder.txt_see.setTextColor(context.getResources().getColor(R.color.txt_log));
                childHolder.img_cg.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_7));
                childHolder.img_divider_cg.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_8));
                childHolder.txt_cg.setTextColor(context.getResources().getColor(R.color.txt_log));
                childHolder.img_js.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_9));
                childHolder.txt_js.setTextColor(context.getResources().getColor(R.color.txt_log1));
                break;
            //已结算
            case 5:
                // State 5 switches all three.
                childHolder.img_see.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_7));
                childHolder.img_divider_see.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_8));
                childHolder.txt_see.setTextColor(context.getResources().getColor(R.color.txt_log));
                childHolder.img_cg.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_7));
                childHolder.img_divider_cg.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_8));
                childHolder.txt_cg.setTextColor(context.getResources().getColor(R.color.txt_log));
                childHolder.img_js.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_7));
                childHolder.txt_js.setTextColor(context.getResources().getColor(R.color.txt_log));
                break;
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Exactly one child per group, the progress and log panel, so each expanded group shows
        // one row under it.
        return 1;
    }

    @Override
    public CustomerBean getGroup(int position) {
        // Returns the bean itself; an out-of-range position throws from List.get.
        return list.get(position);
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public long getGroupId(int position) {
        return 0;
    }

    /**
     * View.setBackground, used below, was added in API 16; the annotation silences the lint check
     * for it.
     */
    @SuppressLint("NewApi")
    @Override
    public View getGroupView(final int position, boolean isExpanded, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_customer_detail, null);
            holder.rv_itme = (RelativeLayout) convertView.findViewById(R.id.rv_itme);//rv_itme
            holder.txt_reportTime = (TextView) convertView.findViewById(R.id.txt_reportTime);//txt_reportTime
            holder.txt_floor = (TextView) convertView.findViewById(R.id.txt_floor);//txt_floor
            holder.btn_state = (TextView) convertView.findViewById(R.id.btn_state);//btn_state
            holder.lv_state = (LinearLayout) convertView.findViewById(R.id.lv_state);//lv_state
            holder.txt_state = (TextView) convertView.findViewById(R.id.txt_state);//txt_state
            holder.lv_name = (LinearLayout) convertView.findViewById(R.id.lv_name);//lv_name
            holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);//txt_name
            holder.txt_phone = (TextView) convertView.findViewById(R.id.txt_phone);//txt_phone
            holder.img_state = (ImageView) convertView.findViewById(R.id.img_state);//img_state
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        //数据初始化
        holder.txt_reportTime.setText(list.get(position).getReportTime());
        holder.txt_floor.setText(list.get(position).getFloor());
        // Recycled rows come back with whatever their last state set, e.g. a row once in state 6
        // would keep btn_report2 and its click listener; these resets give every state the same
        // base. A state with no case, such as 0, ends with an empty button without background.
        holder.lv_state.setVisibility(View.GONE);
        holder.btn_state.setText("");
        holder.btn_state.setBackground(null);
        holder.btn_state.setOnClickListener(null);
        holder.btn_state.setVisibility(View.VISIBLE);
        holder.img_state.setVisibility(View.GONE);
        holder.lv_name.setVisibility(View.GONE);


        // State 4 is the only listed state without img_state; states 6 and 7 differ only in the
        // text of txt_state; state 9 reveals the customer's name and phone.
        switch (list.get(position).getState()) {
            //已报备
            case 1:
                holder.btn_state.setText("已报备");//btn_state
                holder.img_state.setVisibility(View.VISIBLE);//img_state
                break;
            //已看房
            case 2:
                holder.btn_state.setText("已看房");//btn_state
                holder.img_state.setVisibility(View.VISIBLE);//img_state
                break;
            //已成交
            case 3:
                holder.btn_state.setText("已成交");//btn_state
                holder.img_state.setVisibility(View.VISIBLE);//img_state
                break;
            //已放弃
            case 4:
                holder.btn_state.setText("已放弃");//btn_state
                break;
            //已结算
            case 5:
                holder.btn_state.setText("已结算");//btn_state
                holder.img_state.setVisibility(View.VISIBLE);//img_state
                break;
            //重新报备（报备过期）
            case 6:
                holder.btn_state.setText("重新报备");//btn_state
                holder.btn_state.setBackground(context.getResources().getDrawable(R.drawable.btn_report2));//btn_state
                holder.lv_state.setVisibility(View.VISIBLE);//lv_state
                holder.txt_state.setText("报备已过期");//txt_state
                // position is captured, so the click reads list.get(position) at tap time; if the
                // list was reloaded since binding, it uses whichever bean now sits at that index.
                // The dialog is shown before report starts its thread.
                holder.btn_state.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.show();
                        report(list.get(position).getCid(), list.get(position).getFid());
                    }
                });
                holder.txt_state.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // An open popup is dismissed first so showAtLocation places it afresh,
                        // centred in the window of the tapped view.
                        if (pop.isShowing()) {
                            pop.dismiss();
                        }
                        pop.showAtLocation(view, Gravity.CENTER, 0, 0);
                    }
                });
                break;
            //重新报备（带访过期）
            case 7:
                holder.btn_state.setText("重新报备");//btn_state
                holder.btn_state.setBackground(context.getResources().getDrawable(R.drawable.btn_report2));//btn_state
                holder.lv_state.setVisibility(View.VISIBLE);//lv_state
                holder.txt_state.setText("带访已过期");//txt_state
                holder.btn_state.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.show();
                        report(list.get(position).getCid(), list.get(position).getFid());
                    }
                });
                holder.txt_state.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (pop.isShowing()) {
                            pop.dismiss();
                        }
                        pop.showAtLocation(view, Gravity.CENTER, 0, 0);
                    }
                });
                break;
            //报备楼盘
            case 8:
                // State 8 gets the report button look but no click listener, since the reset above
                // cleared it.
                holder.btn_state.setText("报备楼盘");//btn_state
                holder.btn_state.setBackground(context.getResources().getDrawable(R.drawable.btn_report2));//btn_state
                break;
            //无效客户
            case 9:
                holder.btn_state.setText("无效客户");//btn_state
                // Only state 9 shows lv_name, filled from the bean's name and tel.
                holder.lv_name.setVisibility(View.VISIBLE);//lv_name
                holder.txt_name.setText(list.get(position).getName());//txt_name
                holder.txt_phone.setText(list.get(position).getTel());//txt_phone
                break;
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Every id is 0, so ids cannot be stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children ignore taps; the interactive parts are btn_state and txt_state in the group
        // row.
        return false;
    }

    /**
     * Kept in the group row's tag so a recycled row skips the findViewById calls.
     */
    class Holder {
        RelativeLayout rv_itme;
        TextView txt_reportTime;
        TextView txt_floor;
        TextView btn_state;
        LinearLayout lv_state;
        TextView txt_state;
        LinearLayout lv_name;
        TextView txt_name;
        TextView txt_phone;
        ImageView img_state;
    }

    //ExpandableListView子项
    class ChildHolder {
        ImageView img_see;
        ImageView img_divider_see;
        TextView txt_see;
        ImageView img_cg;
        ImageView img_divider_cg;
        TextView txt_cg;
        ImageView img_js;
        TextView txt_js;
        ListView lv_log;
    }

    /**
     * 获取客户报备楼盘日志
     *
     * @param cid 客户id
     * @param fid 楼盘id
     */
    private void getCustomerReportHouseLogList(final int cid, final int fid, final ListView lv) {
        // The ListView is tagged with this request; a recycled view carries a later request's tag.
        final Object request = new Object();
        lv.setTag(request);
        // Created on the calling thread, the UI thread when reached from getChildView, so
        // handleMessage may touch lv and show toasts.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(msg.obj.toString());
                        // optString turns a JSON boolean true into "true", so both true and "true"
                        // pass; a missing key gives "" and falls to the Message toast.
                        if ("true".equals(jsonObj.optString("Success"))) {
                            // getString returns an embedded array's text, so Result may be either
                            // a JSON array or a string holding one.
                            JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
                            List<HouseLogBean> list = new ArrayList<HouseLogBean>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each element must be an object with LogTime, Manager, ManagerTel
                                // and State; a non-object fails the cast and a missing key throws,
                                // both caught below as the parse-error toast with no adapter set.
                                JSONObject temp = (JSONObject) jsonArray.get(i);
                                HouseLogBean houseLogBean = new HouseLogBean();
                                houseLogBean.setLogTime(temp.getString("LogTime"));
                                houseLogBean.setManager(temp.getString("Manager"));
                                houseLogBean.setManagerTel(temp.getString("ManagerTel"));
                                houseLogBean.setState(temp.getString("State"));
                                list.add(houseLogBean);
                            }
                            customerDetailLogAdapter = new CustomerDetailLogAdpter(context, list);
                            // A response for a view since rebound is dropped here: if one view is
                            // bound twice quickly, only the second request's result is shown.
                            if (lv.getTag() == request) {
                                lv.setAdapter(customerDetailLogAdapter);
                            }

                        } else {
                            UIHelper.ToastMessage(context, jsonObj.optString("Message"));
                        }
                    } catch (Exception e) {
                        UIHelper.ToastMessage(context, "解析异常");
                    }

                } else {
                    // Any non-zero what, here -1 from an AppException in the worker, gives the
                    // generic error string.
                    UIHelper.ToastMessage(context, context.getResources().getString(R.string.exception_name));
                }
            }
        };
        // One new thread per call; nothing cancels it, so its message still arrives after the view
        // has been rebound or removed.
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    AppContext ac = (AppContext) context.getApplicationContext();
                    // The blocking request runs here, off the UI thread, with the stored api_key
                    // property.
                    String jsonMsg = ac.getCustomerReportHouseLogList(ac.getProperty("api_key"), cid, fid);
                    msg.what = 0;
                    msg.obj = jsonMsg;

                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                } finally {
                    // The finally block sends exactly one message per request, after success or an
                    // AppException alike.
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * 重新报备
     *
     * @param cid 客户id
     * @param fid 楼盘id
     */
    private void report(final int cid, final int fid) {
        // Success toasts and reloads this customer's report list through
        // getCustomerReportHouseList; a failure toasts the server's Message or the generic error.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(msg.obj.toString());
                        if ("true".equals(jsonObj.optString("Success"))) {
                            UIHelper.ToastMessage(context, "报备成功");
                            //刷新客户状态
                            getCustomerReportHouseList(cid);
                        } else {
                            UIHelper.ToastMessage(context, jsonObj.optString("Message"));
                        }
                    } catch (Exception e) {
                        UIHelper.ToastMessage(context, "解析异常");
                    }

                } else {
                    UIHelper.ToastMessage(context, context.getResources().getString(R.string.exception_name));
                }
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    AppContext ac = (AppContext) context.getApplicationContext();
                    // Besides api_key, cid and fid, the re-report request also sends the areacode
                    // property.
                    String jsonMsg = ac.redoReport(ac.getProperty("api_key"), cid, ac.getProperty("areacode"), fid);
                    msg.what = 0;
                    msg.obj = jsonMsg;

                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                } finally {
                    // The dialog opened by the click closes here on success and on AppException,
                    // before the result is handled.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * 获取客户报备楼盘列表
     *
     * @param cid 客户id
     */
    private void getCustomerReportHouseList(final int cid) {
        // Replaces the adapter's data with the server's reports for cid and redraws; failures only
        // toast and leave the list as it was, except for a partial parse.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(msg.obj.toString());
                        if ("true".equals(jsonObj.optString("Success"))) {
                            JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
                            // The shared list is emptied first; if an element then fails to parse,
                            // the catch toasts and the list keeps only the beans added so far,
                            // with no notifyDataSetChanged.
                            list.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject temp = (JSONObject) jsonArray.get(i);
                                CustomerBean customerBean = new CustomerBean();
                                // Cid, Fid, Floor, ReportTime and State are set here; name and tel
                                // keep whatever a new CustomerBean holds.
                                customerBean.setCid(temp.getInt("Cid"));
                                customerBean.setFid(temp.getInt("Fid"));
                                customerBean.setFloor(temp.getString("Floor"));
                                customerBean.setReportTime(temp.getString("ReportTime"));
                                customerBean.setState(temp.getInt("State"));
                                list.add(customerBean);
                            }
                            // Redraws the groups and, through getChildView, starts a fresh log
                            // request for each expanded child.
                            notifyDataSetChanged();
                        } else {
                            UIHelper.ToastMessage(context, jsonObj.optString("Message"));
                        }
                    } catch (Exception e) {
                        UIHelper.ToastMessage(context,"解析异常");
                    }

                } else {
                    UIHelper.ToastMessage(context, context.getResources().getString(R.string.exception_name));
                }
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    AppContext ac = (AppContext) context.getApplicationContext();
                    String jsonMsg = ac.getCustomerReportHouseList(ac.getProperty("api_key"), cid);
                    msg.what = 0;
                    msg.obj = jsonMsg;

                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                } finally {
                    // The same dialog check as in report, so either worker may be the one to close
                    // it.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }
}
