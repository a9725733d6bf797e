/*
 * Declares a one-method callback, action, which takes no arguments and returns nothing.
 */
package com.renmeria.top100;

public interface IPermissionResponse {
	public void action();
}
