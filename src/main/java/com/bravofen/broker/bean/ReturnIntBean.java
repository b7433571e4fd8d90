package com.bravofen.broker.bean;

/**
 * Int codes 101 to 107. Each must stay distinct so that a comparison matches exactly one of them.
 */
public class ReturnIntBean {

    public static final int RETRUN_AREA = 101;

    public static final int RETRUN_CITY = 102;

    public static final int RETRUN_CONTACTS = 103;

    public static final int RETRUN_STORE = 104;

    public static final int RETRUN_PHONE = 105;

    public static final int RETRUN_ADD_CUSTOMER = 106;

    public static final int RETRUN_UPDATE_CUSTOMER = 107;
}
