package com.alverel.http.parser;

import com.alverel.http.HttpResult;
import com.google.gson.annotations.SerializedName;

/**
 * A single-model reply: code 0 is success and desc is the server's msg. Gson fills code and desc
 * from the reply body; the model is set by the parser.
 */
public class ModelResult<T> extends HttpResult<T> {
    private int code;
    @SerializedName("msg")
    private String desc;
    private transient T model;

    public boolean isSuccess() {
        return code == 0;
    }

    public T getModel() {
        return model;
    }

    public void setModel(T model) {
        this.model = model;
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
}
