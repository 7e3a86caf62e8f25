/*
 * Waits sleepTime milliseconds, runs the login's onLoginProgress on the calling thread, then posts
 * 10101 to its loginHandler, or -10101 if anything throws.
 */
package com.jalnedex.nox.android.ui;

class DelayedLoginTask implements Runnable {
	final BaseLogin login;
	private final int sleepTime;

	DelayedLoginTask(BaseLogin login, int sleepTime) {
		this.login=login;
		this.sleepTime = sleepTime;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(sleepTime);
			login.onLoginProgress();
			login.loginHandler.sendEmptyMessage(10101);
		} catch (Exception e) {
			e.printStackTrace();
			login.loginHandler.sendEmptyMessage(-10101);
		}
	}
}
