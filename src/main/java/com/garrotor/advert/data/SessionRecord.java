/*
 * Writes the last session's timestamp into a given preferences file through a small builder-style
 * editor: edit() wraps a fresh preferences editor, setTimestamp stages the value and save()
 * applies it.
 */
package com.garrotor.advert.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * The time of the last recorded app session, kept with the SDK state.
 */
public final class SessionRecord {
    private final SharedPreferences prefs;

    public SessionRecord(@NonNull SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @NonNull
    public Editor edit(@NonNull Context context) {
        return new Editor(prefs.edit());
    }

    public static final class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor setTimestamp(long timestamp) {
            editor.putLong("session_time", timestamp);
            return this;
        }

        public void save() {
            // apply() writes asynchronously, and nothing is stored unless save() is called.
            editor.apply();
        }
    }
}
