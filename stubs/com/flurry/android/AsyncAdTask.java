/*
 * Stand-in for the ad SDK's AsyncAdTask: a task of the ad SDK, run through execute().
 */
package com.flurry.android;

abstract class AsyncAdTask {

	public abstract void execute();
}
