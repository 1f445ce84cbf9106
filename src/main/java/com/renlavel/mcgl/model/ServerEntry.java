/*
 * Holds a server's name, URL and id. It can be built from a JSON string or from a nested map, and
 * is written back out as JSON. The map form reads the id from a nested "attribute" map, while the
 * JSON form reads a top-level "id", so output from toJson can be read back only through the string
 * constructor.
 */
package com.renlavel.mcgl.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerEntry {

    private String name;
    private String url;
    private int attributeId;

    public ServerEntry(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        this.name = jsonObject.getString("Name");
        this.url = jsonObject.getString("Url");
        this.attributeId = jsonObject.getInt("id");
    }

    public ServerEntry(Map<String, Object> map) {
        // A missing "Name" or "Url" key makes toString throw NullPointerException.
        this.name = map.get("Name").toString();
        this.url = map.get("Url").toString();
        // The id is trimmed before parsing; a non-numeric value throws NumberFormatException.
        this.attributeId = Integer.parseInt(((Map<String, Object>)map.get("attribute")).get("id").toString().trim());
    }

    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Name", this.name);
        jsonObject.put("Url", this.url);
        jsonObject.put("id", this.attributeId);
        return jsonObject.toString();
    }

    public String getName() {
        return this.name;
    }

    public String getUrl() {
        return this.url;
    }

}
