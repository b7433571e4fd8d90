/*
 * Seven distinct int constants, 101 through 107, that callers compare against instead of repeating
 * bare literals.
 */
package com.bravofen.broker.bean;

public class ReturnIntBean {

    public static final int RETURN_AREA = 101;

    public static final int RETURN_CITY = 102;

    public static final int RETURN_CONTACTS = 103;

    public static final int RETURN_STORE = 104;

    public static final int RETURN_PHONE = 105;

    public static final int RETURN_ADD_CUSTOMER = 106;

    public static final int RETURN_UPDATE_CUSTOMER = 107;
}
