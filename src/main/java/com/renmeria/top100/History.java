/*
 * Holds one process-wide list of played mixes, newest first, and saves it with Java serialization
 * to a private app file named "history". addMix puts a mix at the front and then rewrites the
 * whole file. load replaces the in-memory list with the file's contents. Both file operations get
 * their Context from MainActivity.getInstance(), so the activity must already be constructed.
 * Failures are logged and swallowed.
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

// Keeps track of the most recently played mixes
// Uses file storage for persistance
public class History {

    public static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        public int id;
        public float duration;
    }

    private static History instance;
    private ArrayList<Mix> mixes = new ArrayList<Mix>();

    private History() {
    }

    // Add another mix to the history
    public void addMix(Mix mix) {
        // Ids are compared, and only a repeat of the current head is skipped: adding A, A keeps
        // one entry, while A, B, A keeps three. The list has no size cap.
        if (mixes.size() > 0 && mixes.get(0).id == mix.id)
            return;
        mixes.add(0, mix);
        save();
    }

    public ArrayList<Mix> getMixes() {
        // Returns the field itself, so a caller's changes are written by the next save.
        return mixes;
    }

    // Save as a file
    public void save() {
        try (FileOutputStream fos = MainActivity.getInstance().openFileOutput("history", Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(mixes);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TOP100", "Exception: " + e.toString());
        }
    }

    // Load last saved file
    @SuppressWarnings("unchecked")
    public void load() {
        try (FileInputStream fis = MainActivity.getInstance().openFileInput("history");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            // The field is assigned only after readObject succeeds, so a missing or unreadable
            // file, such as on first run, leaves the current list as it was.
            mixes = (ArrayList<Mix>) is.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TOP100", "Exception: " + e.toString());
        }
    }

    public static History getInstance() {
        if (instance == null)
            instance = new History();
        return instance;
    }
}
