package com.baidu.mapapi.search.sug;

/**
 * Stand-in for the Baidu map SDK's SuggestionResult. With no search service, the answer is the
 * request itself: one suggestion, the keyword in the requested city.
 */
public class SuggestionResult {
    public final String city;
    public final String key;

    SuggestionResult(String city, String key) {
        this.city = city;
        this.key = key;
    }

    @Override
    public String toString() {
        return "SuggestionResult{key=" + key + ", city=" + city + "}";
    }
}
