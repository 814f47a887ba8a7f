/*
 * Stand-in for the Flutter embedding's ActivityPluginBinding: the host's activity, and the
 * activity results that the host hands on to the listeners that plugins add.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {

    private final Activity activity;
    private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.add(listener);
    }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.remove(listener);
    }

    /** The host's part: true when a listener handled the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(listeners)) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }
}
