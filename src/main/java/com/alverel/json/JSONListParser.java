/*
 * Parses a list reply. parseEnvelope sets code and desc, and each object in the "data" array is
 * copied into a JSONModel row.
 */
package com.alverel.json;

import com.alverel.http.HttpRequest;
import com.alverel.http.ListResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the same envelope as JSONModelParser; the rows are the objects of the "data" array.
 */
public class JSONListParser implements HttpRequest.Parser<ListResult<JSONModel>, String> {

    @Override
    public ListResult<JSONModel> parse(String raw) throws JSONException {
        ListResult<JSONModel> result = new ListResult<>();
        JSONArray data = JSONModelParser.parseEnvelope(raw, result).optJSONArray("data");
        // A missing or non-array "data" gives an empty list. An element that is not an object
        // throws, and deliverResult reports that as a parse error.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONModel model = new JSONModel();
            JSONModelMapper.mapObject(data.getJSONObject(i), model);
            result.getModels().add(model);
        }
        return result;
    }
}
