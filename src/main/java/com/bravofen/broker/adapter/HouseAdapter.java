/*
 * Turns a list of HouseBean into rows for a list view, reusing row views through a Holder stored
 * in each view's tag. The screen width is read once in the constructor, and from it the height of
 * each row's image area is set. Each bind fills in the texts, loads the floor picture through the
 * Universal Image Loader singleton and attaches two click handlers. A tap on the image opens
 * HouseDetailActivity with the house's fid. A tap on the report area opens ReportCustomerActivity
 * with that house's fid, area code, floor and customer count. The adapter keeps the caller's list
 * by reference, so changes made to that list show up after the next rebind.
 */
package com.bravofen.broker.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.broker.R;
import com.bravofen.broker.bean.HouseBean;
import com.bravofen.broker.ui.HouseDetailActivity;
import com.bravofen.broker.ui.ReportCustomerActivity;
import com.bravofen.broker.utils.DensityUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class HouseAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater listContainer;
    private List<HouseBean> list;
    /**
     * Screen width in pixels from DensityUtils, read once at construction and used only to size
     * the image area.
     */
    private int width;

    public HouseAdapter(Context context, List<HouseBean> list) {
        this.list = list;
        this.context = context;
        listContainer = LayoutInflater.from(context);
        width = DensityUtils.getScreenW(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public HouseBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the same id, 0, for every position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A view is inflated only when none is recycled, and its child views are found once and
        // kept in the tag, so later binds skip findViewById.
        if (convertView == null) {
            convertView = listContainer.inflate(R.layout.item_house_list, null);
            holder = new Holder();
            holder.txt_huose_top_commission = (TextView) convertView.findViewById(R.id.txt_huose_top_commission);
            holder.txt_house_avg_price = (TextView) convertView.findViewById(R.id.txt_house_avg_price);
            holder.txt_floor = (TextView) convertView.findViewById(R.id.txt_floor);
            holder.txt_agents = (TextView) convertView.findViewById(R.id.txt_agents);
            holder.txt_customers = (TextView) convertView.findViewById(R.id.txt_customers);
            holder.img_house = (ImageView) convertView.findViewById(R.id.img_house);
            holder.lv_report = (LinearLayout) convertView.findViewById(R.id.lv_report);
            holder.rv_house_img = (RelativeLayout) convertView.findViewById(R.id.rv_house_img);
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) holder.rv_house_img.getLayoutParams();
            // The image area is given a fixed aspect from the screen width, for example (1080 -
            // 10) / 2.5 = 428 px. It is set only at inflation because a recycled view keeps its
            // layout params.
            linearParams.height = (int) ((width - 10) / 2.5);
            holder.rv_house_img.setLayoutParams(linearParams);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Every field is rebound on each call, because a recycled view still shows the previous
        // row's content.
        holder.txt_huose_top_commission.setText("最高佣金：" + list.get(position).getTopCommission());
        holder.txt_house_avg_price.setText("均价：" + list.get(position).getAvgPrice() + "元/㎡");
        holder.txt_floor.setText("[" + list.get(position).getAreaName() + "]" + list.get(position).getFloor());
        holder.txt_agents.setText(list.get(position).getAgents() + "");
        holder.txt_customers.setText(list.get(position).getCustomers() + "");

        ImageLoader.getInstance().displayImage(list.get(position).getFloorPic(), holder.img_house);
        // Listeners are replaced on each bind so that they capture this call's position rather
        // than the one the recycled view was first built for. The list is read again when the
        // click happens.
        holder.rv_house_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HouseDetailActivity.class);
                intent.putExtra("fid", list.get(position).getFid());
                context.startActivity(intent);
            }
        });
        holder.lv_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ReportCustomerActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("fid",list.get(position).getFid());
                intent.putExtra("areacode",list.get(position).getAreaCode());
                intent.putExtra("floor", list.get(position).getFloor());
                intent.putExtra("customers", list.get(position).getCustomers());
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Caches one row's child views so that binding does not search the view tree again.
     */
    class Holder {
        TextView txt_huose_top_commission, txt_house_avg_price, txt_floor, txt_agents, txt_customers;
        ImageView img_house;
        LinearLayout lv_report;
        RelativeLayout rv_house_img;
    }
}
