package com.alverel.http;

import java.util.ArrayList;

/**
 * A list reply: code 0 is success, desc is the server's msg, and models holds the rows.
 */
public class ListResult<T> extends HttpResult<T> {
    private int code;
    private String desc;
    private ArrayList<T> models = new ArrayList<>();

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

    public ArrayList<T> getModels() {
        return models;
    }
}
