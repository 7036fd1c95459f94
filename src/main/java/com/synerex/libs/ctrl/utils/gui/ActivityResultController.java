/*
 * Fans one activity-result callback out to any number of registered listeners. Listeners live in a
 * lazily created HashSet, so adding the same one twice keeps a single entry and the call order is
 * not fixed. destroy drops the set, and a later add starts a fresh one.
 */
package com.synerex.libs.ctrl.utils.gui;

import android.content.Intent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ActivityResultController {

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    // variables

    private Set<OnActivityResultListener> listeners;

    // public method

    public void addResultListener(OnActivityResultListener listener) {
        // The set is created on the first add, so remove and dispatch must tolerate a null set.
        if(listeners == null) {
            listeners = new HashSet<>();
        }
        listeners.add(listener);
    }

    public void removeResultListener(OnActivityResultListener listener) {
        if(listeners != null && listeners.size() > 0) {
            listeners.remove(listener);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(listeners != null && listeners.size() > 0) {
            Iterator<OnActivityResultListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                OnActivityResultListener listener = iterator.next();
                if(listener != null) {
                    listener.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    public void destroy() {
        if(listeners != null) {
            listeners.clear();
        }
        listeners = null;
    }
}
