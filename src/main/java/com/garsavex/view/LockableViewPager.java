package com.garsavex.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class LockableViewPager extends ViewPager{

    /**
     * Read on every touch and key event, so setting it takes effect immediately.
     */
    public boolean isLocked = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When locked, super is never called, so the pager cannot start a drag. Child views still
     * receive the touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // No swiping between pages while locked
        return !isLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that no child consumed must not drag the pager while locked
        return !isLocked && super.onTouchEvent(ev);
    }

    /**
     * Also blocks page changes from arrow keys while locked.
     */
    @Override
    public boolean executeKeyEvent(@NonNull KeyEvent event) {
        // No key events while locked
        return !isLocked && super.executeKeyEvent(event);
    }
}
