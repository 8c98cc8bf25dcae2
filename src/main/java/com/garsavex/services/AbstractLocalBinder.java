package com.garsavex.services;

import android.os.Binder;

/**
 * Binder handed to clients in this process; subclasses give access to their service.
 */
public class AbstractLocalBinder extends Binder {
}
