/*
 * Base for HTTP results carrying an integer code and a description; subclasses store both.
 */
package com.alverel.http;

public abstract class HttpResult<T> {
    public static final int CODE_AUTH = 1;

    public abstract String getDesc();
    public abstract void  setDesc(String desc);
    public abstract int getCode();
    public abstract void setCode(int code);

}
