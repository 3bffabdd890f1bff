/*
 * Callback that receives an integer count through transferred whenever an implementer reports one.
 */
package com.loopj.android.http;

public interface ProgressListener {
	public void transferred(int num);
}
