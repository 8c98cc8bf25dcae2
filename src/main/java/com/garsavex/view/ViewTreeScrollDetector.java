/*
 * Attaches itself to a target view's ViewTreeObserver. On each scroll change it passes the
 * listener the target's current vertical scroll and the change since the last callback.
 * setTargetView must run before any scroll event arrives.
 */
package com.garsavex.view;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Helps to listen for ScrollView events.
 */
public class ViewTreeScrollDetector implements ViewTreeObserver.OnScrollChangedListener {

	private ViewTreeScrollListener mListener;
	
	private float mTotalY;
	private float mDeltaY;
	
	private View mTargetView;
	
	public ViewTreeScrollDetector(ViewTreeScrollListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onScrollChanged() {
		
		// Computes the previous value minus the current one, so scrolling from 100 to 140 reports
		// -40.
		mDeltaY = mTotalY - mTargetView.getScrollY();
		mTotalY = mTargetView.getScrollY();
		
		if(mListener == null ) { return; }
		
		mListener.onScrollChanged(mTargetView, mDeltaY, mTotalY);
	}
	
	public void setTargetView(View target) {
		
		if(mTargetView != null) {
			removeFromViewTreeObserver();
		}
		
		mTargetView = target;
		
		if(mTargetView == null) { return; }
		
		// Reset so that the first delta for a new target is measured from zero.
		mTotalY = 0.0f;
		mDeltaY = 0.0f;
		
		mTargetView.getViewTreeObserver().addOnScrollChangedListener(this);
	}
	
	/**
	 * Requires a non-null target.
	 */
	public void removeFromViewTreeObserver() {
		mTargetView.getViewTreeObserver().removeOnScrollChangedListener(this);
	}
	
	public interface ViewTreeScrollListener {

		public void onScrollChanged(View    target, 
				                    float deltaY,
				                    float totalY);
	}
}
