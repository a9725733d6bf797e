/*
 * Holds one chart mix parsed from a server JSON object. Every URL is passed through
 * Server.validateUrl, and numeric style ids are turned into names by Server.getStyle. style()
 * joins those names for display, and equals compares only the id.
 */
package com.renmeria.top100;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mix implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int			id;
    public int			number;
    public int			oldNumber;
    public int			difference;
    public String		title;
    public String		URL;
    public String 		avatarURL;
    public String 		audioURL;
    public String 		waveformURL;
    public String 		waveformBackURL;
    public String[] 	styles;
    public DJShort		author;

    public Mix(JSONObject json)
    {
        // optInt and optString give 0 and an empty string for missing keys, so absent fields never
        // throw; oldNumber is not read here and stays 0.
        id = json.optInt("fileID");
        number = json.optInt("no");
        difference = json.optInt("delta");
        title = json.optString("title");
        URL = Server.getInstance().validateUrl(json.optString("url"));
        avatarURL = Server.getInstance().validateUrl(json.optString("avatarURL"));
        audioURL = Server.getInstance().validateUrl(json.optString("prelistenURL"));
        waveformURL = Server.getInstance().validateUrl(json.optString("waveformURL"));
        waveformBackURL = Server.getInstance().validateUrl(json.optString("waveformbackURL"));

        // Stays null when the JSON has no styles array; style() treats that the same as an empty
        // array.
        styles = null;
        JSONArray styles = json.optJSONArray("styles");
        if (styles != null)
        {
            int n = styles.length();
            this.styles = new String[n];
            for (int i = 0; i < n; ++i)
                this.styles[i] = Server.getInstance().getStyle(styles.optInt(i));
        }

        author = new DJShort(json.optJSONObject("author"));
    }

    public String style()
    {
        String stylesString;

        if (styles != null && styles.length > 0)
        {
            // Joins the names with a comma and space, e.g. House and Techno give "House, Techno";
            // with no styles the result is an empty string.
            stylesString = styles[0];
            for (int i = 1; i < styles.length; ++i)
                stylesString += ", " + styles[i];
        }
        else
        {
            stylesString = "";
        }

        return stylesString;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Mix))
            return false;
        // Only the id counts, so two entries carrying the same fileID are equal whatever their
        // other fields.
        return (((Mix)obj).id == this.id);
    }
}
