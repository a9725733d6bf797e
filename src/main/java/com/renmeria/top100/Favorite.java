/*
 * Keeps the user's favourite DJs and mixes in one process-wide instance, newest first, and stores
 * both lists in the app-private file "favorites". Each add or remove rewrites the whole file with
 * save, then asks the registered FavoriteView, if it is still alive, to refresh. load replaces
 * both lists from the file and reads them in the order save writes them: DJs, then mixes. Matches
 * use each type's equals.
 */
package com.renmeria.top100;

import android.content.Context;
import android.util.Log;

import com.renmeria.top100.views.FavoriteView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Favorite
{
    private static Favorite instance;

    private ArrayList<DJ> favoriteDJs = new ArrayList<>();
    private ArrayList<Mix> favoriteMixes = new ArrayList<>();

    /**
     * Held weakly so the singleton does not keep a closed view in memory; get returns null once
     * the view is collected.
     */
    private WeakReference<FavoriteView> favoriteView = new WeakReference<FavoriteView>(null);

    private Favorite()
    {
    }

    /**
     * An object of neither type changes no list, but the file is still written and the view
     * refreshed. No check for an existing entry is made, so adding twice stores two entries.
     */
    public void addFavorite(Object object)
    {
        if (object instanceof DJ)
            favoriteDJs.add(0, (DJ)object);
        if (object instanceof Mix)
            favoriteMixes.add(0, (Mix)object);

        save();

        FavoriteView view = this.favoriteView.get();
        if (view != null)
            view.refresh();
    }

    public void removeFavorite(Object object)
    {
        if (object instanceof DJ)
        {
            for (DJ dj : favoriteDJs)
            {
                if (object.equals(dj))
                {
                    // The loop breaks right after removing, so the iterator is never advanced over
                    // the changed list; only the first match is removed.
                    favoriteDJs.remove(dj);
                    break;
                }
            }
        }
        if (object instanceof Mix)
        {
            for (Mix mix : favoriteMixes)
            {
                if (object.equals(mix))
                {
                    favoriteMixes.remove(mix);
                    break;
                }
            }
        }

        save();

        FavoriteView view = this.favoriteView.get();
        if (view != null)
            view.refresh();
    }

    public boolean isFavorite(Object object)
    {
        if (object instanceof DJ)
        {
            for (DJ dj : this.favoriteDJs)
                if (object.equals(dj))
                    return true;
        }
        if (object instanceof Mix)
        {
            for (Mix mix : this.favoriteMixes)
                if (object.equals(mix))
                    return true;
        }

        return false;
    }

    public ArrayList<DJ> getFavoriteDJs()
    {
        return favoriteDJs;
    }

    public ArrayList<Mix> getFavoriteMixes()
    {
        return favoriteMixes;
    }

    public void setFavoriteView(FavoriteView view)
    {
        this.favoriteView = new WeakReference<>(view);
    }

    public void save()
    {
        // Both streams are closed by try-with-resources; on failure the error is logged and the
        // in-memory lists stay as they are.
        try (FileOutputStream fileOutputStream = MainActivity.getInstance().openFileOutput("favorites", Context.MODE_PRIVATE);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream))
        {
            objectOutputStream.writeObject(favoriteDJs);
            objectOutputStream.writeObject(favoriteMixes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("TOP100","Exception: " + e.toString());
        }
    }

    public void load()
    {
        try (FileInputStream fileInputStream = MainActivity.getInstance().openFileInput("favorites");
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream))
        {
            // If the file is missing or unreadable the lists keep their previous contents; if the
            // DJs are read but the mixes fail, only favoriteDJs is replaced.
            this.favoriteDJs = (ArrayList<DJ>) objectInputStream.readObject();
            this.favoriteMixes = (ArrayList<Mix>) objectInputStream.readObject();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("TOP100", "Exception: " + e.toString());
        }
    }

    public static Favorite getInstance()
    {
        // Created on first call with empty lists; they stay empty until load runs.
        if (instance == null)
            instance = new Favorite();
        return instance;
    }
}
