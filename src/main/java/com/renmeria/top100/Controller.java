/*
 * A controller holds its ControllerView, restores it, and can scroll to a mix in a playlist.
 */
package com.renmeria.top100;

public interface Controller
{
    ControllerView getView();

    void setView(ControllerView view);
    void restoreView();

    void scrollToMix(Mix mix, Playlist playlist, boolean animate);
}
