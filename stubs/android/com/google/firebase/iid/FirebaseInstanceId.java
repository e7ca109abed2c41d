// Stand-in for FirebaseInstanceId: yields an instance id, a UUID created once and kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import unnamed.AppServices;
import unnamed.DeviceIdResult;
import unnamed.SuccessListener;

public class FirebaseInstanceId {
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        if (AppServices.getContext() == null) {
            throw new IllegalStateException("AppServices.initialize(Context) has not been called");
        }
        return new FirebaseInstanceId(AppServices.getContext());
    }

    public IdTask getInstanceId() {
        SharedPreferences preferences = context.getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE);
        synchronized (FirebaseInstanceId.class) {
            String id = preferences.getString("InstanceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("InstanceId", id).commit();
            }
            return new IdTask(id);
        }
    }

    public static class IdTask {
        private final String id;

        IdTask(String id) {
            this.id = id;
        }

        /**
         * Always succeeds here; the real task can fail and then never calls success listeners.
         */
        public void addOnSuccessListener(final SuccessListener<DeviceIdResult> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(new DeviceIdResult(id));
                }
            });
        }
    }
}
