/*
 * Holds one request: an integer type, a string subtype and an HZHMap payload, all fixed at
 * construction, plus a tag that callers may set and read later to carry their own context.
 */
package com.dortera.fluttertranso;

import com.telnevan.model.HZHMap;

public class RequestEvent {
    private int type; // 请求类型
    private String subType; // 请求子类型
    private HZHMap data; // 请求数据
    private Object tag;

    public RequestEvent(int type, String subType, HZHMap data) {
        this.type = type;
        this.subType = subType;
        this.data = data;
    }
    public int getType() {
        return type;
    }
    public String getSubType() {
        return subType;
    }
    public HZHMap getRequestData() {
        return data;
    }

    public Object getTag() {
        return tag;
    }
    public void setTag(Object t) {
        tag = t;
    }
}
