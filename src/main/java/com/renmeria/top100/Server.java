/*
 * Singleton that holds the top-100 chart state: the current mode, period and style, which periods
 * are available, and lookup tables for city names, style names and URL prefixes. Each refresh call
 * starts an asynchronous JSONGetter request and returns at once. The response comes back through a
 * callback to parseJSON. That method updates the shared state, pushes it into MainView and
 * MenuView, then hands MainView either a DJ list or a mix list depending on the mode. The mode,
 * period and style are taken from the response's "current" block, not from the values that were
 * requested.
 */
package com.renmeria.top100;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.renmeria.top100.views.MainView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server {
    private static Server instance;

    private String mode = "";
    private String period = "";
    private int styleId;

    private boolean weekEnabled = false;
    private boolean monthEnabled = false;
    private boolean yearEnabled = false;

    /**
     * Filled from each response and never cleared, so entries only get added or overwritten. The
     * LinkedHashMaps keep server order, which validateUrl relies on for the order it applies
     * prefixes.
     */
    private LinkedHashMap<Integer, String> cities = new LinkedHashMap<Integer, String>();
    private LinkedHashMap<Integer, String> styles = new LinkedHashMap<Integer, String>();
    private LinkedHashMap<String, String> prefixes = new LinkedHashMap<String, String>();

    private Server() {
        // Style ID 0 is the same value refresh treats as "no style parameter", so getStyle(0)
        // returns this label unless a response overrides key 0.
        styles.put(0, "Сводный");
    }

    /**
     * Each prefix key is used as a regular expression anchored at the start, and its match is
     * replaced by the key's value. Prefixes are applied one after another in insertion order, each
     * to the result of the previous one. For example, with a single entry "a"→"b", "abc" becomes
     * "bbc".
     */
    public String validateUrl(String url) {
        for (String filter : prefixes.keySet()) {
            url = url.replaceFirst("^" + filter, prefixes.get(filter));
        }
        return url;
    }

    /**
     * Passing nulls never matches the current strings in refresh's equality check, so this always
     * sends a request.
     */
    public void refresh() {
        refresh(null, null, 0);
    }

    /**
     * Switching the mode passes null for the period and 0 for the style, so neither is sent with
     * the request.
     */
    public void refreshMode(String mode) {
        refresh(mode, null, 0);
    }

    /**
     * Keeps the current mode but drops the style, because it passes 0.
     */
    public void refreshPeriod(String period) {
        refresh(mode, period, 0);
    }

    public void refreshStyle(int styleID) {
        refresh(mode, period, styleID);
    }

    /**
     * Returns false and sends nothing when the requested mode, period and style all equal the
     * current ones. Otherwise it shows the loading state, starts the request and returns true
     * before any response arrives.
     */
    public boolean refresh(String newMode, String newPeriod, int newStyleID) {
        if (mode.equals(newMode) && period.equals(newPeriod) && styleId == newStyleID)
            return false;

        MainView.getInstance().setLoading(true);
        JSONGetter jsonGetter = new JSONGetter(new JSONGetter.Callback() {
            @Override
            public void result(JSONObject json) {
                parseJSON(json);
            }
        });
        // A parameter is added only when it is non-null or non-zero, so 0 as a style ID means the
        // styleID parameter is left out.
        if (newMode != null) jsonGetter.addParameter("mode", newMode);
        if (newPeriod != null) jsonGetter.addParameter("period", newPeriod);
        if (newStyleID != 0) jsonGetter.addParameter("styleID", String.valueOf(newStyleID));
        jsonGetter.setURL("https://promodj.com/api/top100/get.json");
        jsonGetter.execute();
        return true;
    }

    /**
     * Runs as the JSONGetter callback. It always clears the loading state first, so a failed
     * request does not leave the spinner showing.
     */
    public void parseJSON(JSONObject json) {
        MainView.getInstance().setLoading(false);
        // A null response means the request produced no usable JSON. The dialog reports it, and no
        // state changes.
        if (json == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
            builder.setTitle("Упс!")
                    .setMessage("Что-то пошло не так")
                    .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        parseNavigation(json);
        // parseCurrent must run before the mode checks below, because they read the mode that it
        // sets from this response.
        parseCurrent(json);
        parseCities(json);
        parseStyles(json);
        parsePrefixes(json);
        // A mode outside these six leaves the list on screen unchanged.
        if (mode.equals("djs") || mode.equals("musicians") || mode.equals("radioshows")) {
            ArrayList<DJShort> djs = getDJs(json);
            MainView.getInstance().setDJs(djs);
        } else if (mode.equals("mixes") || mode.equals("tracks") || mode.equals("remixes")) {
            ArrayList<Mix> mixes = getMixes(json);
            MainView.getInstance().setMixes(mixes);
        }
    }

    public void parseNavigation(JSONObject json) {
        // The style menu and all three period flags are reset before parsing. A period or style
        // missing from this response therefore ends up disabled or absent.
        MenuView.getInstance().clearStyles();
        weekEnabled = false;
        monthEnabled = false;
        yearEnabled = false;
        JSONObject curObj = json.optJSONObject("navigation");
        if (curObj != null) {
            JSONArray periodsObj = curObj.optJSONArray("periods");
            if (periodsObj != null) {
                for (int i = 0; i < periodsObj.length(); i++) {
                    String period = periodsObj.optString(i);
                    if (period == null)
                        continue;

                    // Only these three period codes are recognised; any other value is ignored.
                    if (period.equals("1w"))
                        weekEnabled = true;
                    else if (period.equals("1m"))
                        monthEnabled = true;
                    else if (period.equals("1y"))
                        yearEnabled = true;
                }
            }
            JSONArray stylesObj = curObj.optJSONArray("styles");
            if (stylesObj != null) {
                for (int i = 0; i < stylesObj.length(); i++) {
                    JSONObject styleObj = stylesObj.optJSONObject(i);
                    if (styleObj == null)
                        continue;

                    // A missing title or styleID becomes an empty string or 0, from the opt
                    // defaults.
                    MenuView.getInstance().addStyle(styleObj.optString("title"), styleObj.optInt("styleID"));
                }
            }
        }
        MainView.getInstance().setPeriodsEnabled(weekEnabled, monthEnabled, yearEnabled);
    }

    public void parseCurrent(JSONObject json) {
        JSONObject curObj = json.optJSONObject("current");
        // Without a "current" block, the previous mode, period and style are pushed to the views
        // again unchanged.
        if (curObj != null) {
            mode = curObj.optString("mode");
            period = curObj.optString("period");
            styleId = curObj.optInt("styleID");
        }
        MainView.getInstance().setCurrentPeriod(period);
        MenuView.getInstance().setMode(mode);
        MenuView.getInstance().setStyle(styleId);
    }

    public void parseCities(JSONObject json) {
        JSONObject curObj = json.optJSONObject("cityIDs");
        if (curObj != null) {
            Iterator<String> iter = curObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = curObj.optString(key);
                // Keys are parsed as integers for the map, and empty keys are skipped.
                if (key.isEmpty())
                    continue;
                cities.put(Integer.valueOf(key), value);
            }
        }
    }

    public void parseStyles(JSONObject json) {
        JSONObject curObj = json.optJSONObject("styleIDs");
        if (curObj != null) {
            Iterator<String> iter = curObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = curObj.optString(key);
                if (key.isEmpty())
                    continue;
                styles.put(Integer.valueOf(key), value);
            }
        }
    }

    /**
     * Unlike cities and styles, prefix keys stay strings and empty keys are kept.
     */
    public void parsePrefixes(JSONObject json) {
        JSONObject curObj = json.optJSONObject("URLprefixes");
        if (curObj != null) {
            Iterator<String> iter = curObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = curObj.optString(key);
                prefixes.put(key, value);
            }
        }
    }

    private DJShort parseDJ(JSONObject json) {
        if (json == null)
            return null;
        return new DJShort(json);
    }

    private Mix parseMix(JSONObject json) {
        if (json == null)
            return null;
        return new Mix(json);
    }

    private ArrayList<DJShort> getDJs(JSONObject json) {
        if (json == null)
            return null;
        JSONArray array = json.optJSONArray("data");
        if (array == null)
            return null;

        ArrayList<DJShort> res = new ArrayList<DJShort>();
        for (int i = 0; i < array.length(); i++) {
            res.add(parseDJ(array.optJSONObject(i)));
        }
        // Sorts ascending by each item's number, so numbers 3, 1, 2 come out as 1, 2, 3.
        Collections.sort(res, new Comparator<DJShort>() {
            @Override
            public int compare(DJShort dj, DJShort dj2) {
                return dj.number - dj2.number;
            }
        });
        return res;
    }

    private ArrayList<Mix> getMixes(JSONObject json) {
        if (json == null)
            return null;
        JSONArray array = json.optJSONArray("data");
        if (array == null)
            return null;

        ArrayList<Mix> res = new ArrayList<Mix>();
        for (int i = 0; i < array.length(); i++) {
            res.add(parseMix(array.optJSONObject(i)));
        }
        Collections.sort(res, new Comparator<Mix>() {
            @Override
            public int compare(Mix mix, Mix mix2) {
                return mix.number - mix2.number;
            }
        });
        return res;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    /**
     * Returns an empty string for an unknown ID, never null.
     */
    public String getStyle(int styleId) {
        if (styles.containsKey(styleId))
            return styles.get(styleId);
        return "";
    }

    public String getCity(int cityId) {
        if (cities.containsKey(cityId))
            return cities.get(cityId);
        return "";
    }

    /**
     * The int is turned into the string key used by parsePrefixes, so 5 looks up "5".
     */
    public String getPrefix(int prefixId) {
        if (prefixes.containsKey(String.valueOf(prefixId)))
            return prefixes.get(String.valueOf(prefixId));
        return "";
    }

    public boolean isWeekEnabled() {
        return weekEnabled;
    }

    public boolean isMonthEnabled() {
        return monthEnabled;
    }

    public boolean isYearEnabled() {
        return yearEnabled;
    }

    /**
     * Created lazily on first call, and the same instance is returned after that.
     */
    public static Server getInstance() {
        if (instance == null)
            instance = new Server();
        return instance;
    }
}
