/*
 * A view that keeps the Controller it belongs to.
 */
package com.renmeria.top100;

public interface ControllerView
{
    Controller getController();
    void setController(Controller controller);
}
