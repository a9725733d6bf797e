/*
 * Holds one DJ profile parsed from a server JSON object; Favorite serializes lists of these to a
 * file.
 */
package com.renmeria.top100;

import java.io.Serializable;

import org.json.JSONObject;

public class DJ implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int id;
    public boolean premium;
    public String title;
    public String description;
    public String city;
    public String phone;
    public String URL;
    public String avatarURL;
    public String photoURL;

    public DJ(JSONObject object)
    {
        this.id = object.optInt("userID");
        this.premium = object.optBoolean("premium");
        this.title = object.optString("title");
        // isNull is checked first because optString of a JSON null gives the text "null"; such
        // fields become empty strings instead. A missing userID gives 0.
        this.description = object.isNull("description") ? "" : object.optString("description");
        this.city = object.isNull("cityID") ? "" : Server.getInstance().getCity(object.optInt("cityID"));
        this.phone = !object.isNull("tel") ? object.optString("tel") : "";
        this.URL = Server.getInstance().validateUrl(object.optString("url"));
        this.avatarURL = Server.getInstance().validateUrl(object.optString("avatarURL"));
        this.photoURL = Server.getInstance().validateUrl(object.optString("fotoURL"));
    }

    @Override
    public boolean equals(Object object)
    {
        // Equality is by id only, so Favorite matches a DJ whatever its other fields hold.
        return (object instanceof DJ) && ((DJ)object).id == id;
    }
}
