/*
 * One ranked chart entry for a DJ, parsed from JSON: its id, place, change of place, name, city
 * and avatar URL.
 */
package com.renmeria.top100;

import java.io.Serializable;

import org.json.JSONObject;

public class DJShort implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int id;
    public int number;
    public int difference;
    public String title;
    public String city;
    public String avatarURL;

    public DJShort(JSONObject object)
    {
        this.id = object.optInt("userID");
        this.number = object.optInt("no");
        this.difference = object.optInt("delta");
        this.title = object.optString("title");
        // A null or missing cityID gives an empty city; otherwise the name is looked up by its id.
        this.city = object.isNull("cityID") ? "" : Server.getInstance().getCity(object.optInt("cityID"));
        this.avatarURL = Server.getInstance().validateUrl(object.optString("avatarURL"));
    }

    @Override
    public boolean equals(Object object)
    {
        // Equal by id only, like DJ.
        return (object instanceof DJShort) && ((DJShort)object).id == id;
    }
}
