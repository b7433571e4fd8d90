package com.bravofen.broker.bean;

import java.util.List;

/**
 * One group of customers. The fragment sets date to the first ten characters of ReportTime, and
 * lsit holds the customers with that prefix.
 */
public class MapBean {

    String date;
    List<CustomerBean> lsit;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<CustomerBean> getLsit() {
        return lsit;
    }

    public void setLsit(List<CustomerBean> lsit) {
        this.lsit = lsit;
    }
}
