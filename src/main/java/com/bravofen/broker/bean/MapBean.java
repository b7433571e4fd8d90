package com.bravofen.broker.bean;

import java.util.List;

/**
 * One group of customers. The fragment sets date to the first ten characters of ReportTime, and
 * list holds the customers with that prefix.
 */
public class MapBean {

    String date;
    List<CustomerBean> list;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<CustomerBean> getList() {
        return list;
    }

    public void setList(List<CustomerBean> list) {
        this.list = list;
    }
}
