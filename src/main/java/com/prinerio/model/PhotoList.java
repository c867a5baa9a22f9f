/*
 * Pairs a list of strings with a JSON array, both kept as public fields.
 */
package com.prinerio.model;

import java.util.List;

import org.json.JSONArray;

public class PhotoList {

    public List<String> items;
    public JSONArray json;

    public PhotoList(List<String> items, JSONArray json) {
        this.items = items;
        this.json = json;
    }
}
