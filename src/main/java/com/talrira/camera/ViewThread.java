/*
 * Asks for a redraw of the user view every FRAME_MILLIS until mRunning turns false or the thread
 * is interrupted.
 */
package com.talrira.camera;

/**
 * Has the user view redrawn at a steady rate, so that its labels and the focus square fade out
 * even when no camera frame arrives.
 */
class ViewThread extends Thread {
	/**
	 * 40 ms gives 25 redraws a second.
	 */
	static final long FRAME_MILLIS = 40;
	UserView mView;
	/**
	 * volatile, because it is cleared from another thread to end the loop.
	 */
	volatile boolean mRunning = true;

	ViewThread(UserView view) {
		mView = view;
	}

	@Override
	public void run() {
		while (mRunning) {
			// postInvalidate queues the redraw on the UI thread, since this thread may not draw
			// the view itself.
			mView.postInvalidate();
			try {
				sleep(FRAME_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
