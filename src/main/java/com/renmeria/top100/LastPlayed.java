/*
 * Records played mixes as (id, duration) entries, oldest first, and serializes the whole list to a
 * private file named "last" after every addition. addMix keeps the list at no more than 1000
 * entries and moves a repeated id to the end with its new duration. load replaces the list with
 * the saved one. As in History, the file Context comes from MainActivity.getInstance(), and
 * failures are logged while the previous list is kept.
 */
package com.renmeria.top100;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

// Keeps track of the last 1000 mixes played, and the duration
public class LastPlayed {

    public static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        public int id;
        public float duration;
    }

    private static LastPlayed instance;
    private ArrayList<Entry> entries = new ArrayList<Entry>();

    private LastPlayed() {
    }

    public void addMix(int id, float duration) {
        // Trimming runs before the duplicate check. With 1000 entries and an id already present,
        // the oldest entry is dropped (999), the old copy is removed (998), and the new one is
        // added (999).
        while(entries.size() > 999)
            entries.remove(0);

        // Only the first match is removed. Each add clears any earlier copy, so at most one copy
        // exists.
        for(int i = 0; i < entries.size(); i++) {
            if(entries.get(i).id == id) {
                entries.remove(i);
                break;
            }
        }

        Entry newEntry = new Entry();
        newEntry.id = id;
        newEntry.duration = duration;
        entries.add(newEntry);
        // The whole list is rewritten on every call, not appended.
        save();
    }

    // Save as a file
    public void save() {
        try (FileOutputStream fos = MainActivity.getInstance().openFileOutput("last", Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(entries);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TOP100", "Exception: " + e.toString());
        }
    }

    // Load last saved file
    @SuppressWarnings("unchecked")
    public void load() {
        try (FileInputStream fis = MainActivity.getInstance().openFileInput("last");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            entries = (ArrayList<Entry>) is.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TOP100", "Exception: " + e.toString());
        }
    }

    public static LastPlayed getInstance() {
        if (instance == null)
            instance = new LastPlayed();
        return instance;
    }
}
