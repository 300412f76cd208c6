/*
 * Turns a JSON response string into a ModelResult. A code of 0 fills the result from the top-level
 * fields and deserializes the data member into the class given at construction. Any other code
 * gives a result holding only that code and the msg text, and codes 911 and 401 also send
 * accessTokenExpired to the HttpManager singleton.
 */
package com.alverel.http.parser;

import android.util.Log;

import com.alverel.http.HttpEvent;
import com.alverel.http.HttpManager;
import com.alverel.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ModelParser<T> implements HttpRequest.Parser<ModelResult<T>, String> {
    static JsonParser sParser = new JsonParser();
    static Gson gson = new Gson();
    private Class<T> mParseClass;

    public ModelParser(Class<T> parseClass) {
        mParseClass = parseClass;
    }

    @Override
    public ModelResult<T> parse(String json) {
        Log.e("xx", "i" + json);
        // A root that is not an object, or one without a code member, throws instead of returning
        // a result.
        JsonObject rootObj = sParser.parse(json).getAsJsonObject();
        int code =  rootObj.get("code").getAsInt();
        ModelResult<T> result;
        if(code == 0){
            // The raw ModelResult class cannot type its model, so data is parsed separately with
            // mParseClass.
            result = gson.fromJson(json, ModelResult.class);
            JsonElement data = rootObj.get("data");
            result.setModel(gson.fromJson(data, mParseClass));

        } else {
            result = new ModelResult<>();
            result.setCode(code);
            result.setDesc(rootObj.get("msg").getAsString());
            if (code == 911 || code == 401) {
                HttpManager.getInstance().notifyEvent(HttpEvent.accessTokenExpired, result);
            }
        }

        return result;
    }

}
