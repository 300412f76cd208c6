package com.alverel.json;

import com.alverel.http.HttpEvent;
import com.alverel.http.HttpManager;
import com.alverel.http.HttpRequest;
import com.alverel.http.HttpResult;
import com.alverel.http.parser.ModelResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the reply envelope as ModelParser does; on success the model is the "data" object, an
 * empty model when there is none.
 */
public class JSONModelParser implements HttpRequest.Parser<ModelResult<JSONModel>, String> {

    @Override
    public ModelResult<JSONModel> parse(String raw) throws JSONException {
        ModelResult<JSONModel> result = new ModelResult<>();
        JSONObject root = parseEnvelope(raw, result);
        if (result.isSuccess()) {
            JSONModel model = new JSONModel();
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                JSONModelMapper.mapObject(data, model);
            }
            result.setModel(model);
        }
        return result;
    }

    /**
     * Sets code and desc from "code" and "msg": code 0 is success, any other code needs a msg, and
     * 911 or 401 also notify accessTokenExpired. Returns the parsed body.
     */
    static JSONObject parseEnvelope(String raw, HttpResult<?> result) throws JSONException {
        JSONObject root = new JSONObject(raw);
        int code = root.getInt("code");
        result.setCode(code);
        result.setDesc(code == 0 && root.isNull("msg") ? null : root.getString("msg"));
        if (code == 911 || code == 401) {
            HttpManager.getInstance().notifyEvent(HttpEvent.accessTokenExpired, result);
        }
        return root;
    }
}
