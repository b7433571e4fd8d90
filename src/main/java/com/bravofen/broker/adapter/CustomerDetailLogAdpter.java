/*
 * Feeds a ListView with house log entries, one row per HouseLogBean, showing the state with its
 * formatted time and, when set, the project manager's name. Rows are recycled through a Holder
 * kept in the view's tag.
 */
package com.bravofen.broker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravofen.broker.R;
import com.bravofen.broker.bean.HouseLogBean;
import com.bravofen.broker.utils.SystemTool;

import java.util.List;

public class CustomerDetailLogAdpter extends BaseAdapter {
    List<HouseLogBean> list;
    Context context;

    public CustomerDetailLogAdpter(Context context, List<HouseLogBean> list) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_log, null);
            holder.txt_state = (TextView) convertView.findViewById(R.id.txt_state);
            holder.txt_manager = (TextView) convertView.findViewById(R.id.txt_manager);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // A row reads as the state followed by its time in parentheses, e.g. a state of 已看房 gives
        // 已看房( + time + ), the time formatted by SystemTool.getTime with the pattern shown.
        holder.txt_state.setText(new StringBuilder().append(list.get(position).getState()).append("(")
                .append(SystemTool.getTime(list.get(position).getLogTime(), "MM月dd日  HH时mm分")).append(")").toString());
        // An empty manager clears txt_manager, so a recycled row doesn't keep the previous row's
        // text.
        if (!"".equals(list.get(position).getManager())) {
            holder.txt_manager.setText("项目经理" + list.get(position).getManager());
        } else {
            holder.txt_manager.setText("");
        }
        return convertView;
    }

    class Holder {
        TextView txt_state;
        TextView txt_manager;

    }
}
