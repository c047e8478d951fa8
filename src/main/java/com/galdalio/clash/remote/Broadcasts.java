package com.galdalio.clash.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.pelvarel.vpn.common.constants.Intents;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives the engine's broadcasts, keeps the running state and passes the events to the observers.
 * Java, so observers may declare the uuid parameters nullable or not.
 */
public class Broadcasts {
    public interface Observer {
        void onServiceRecreated();

        void onStarted();

        void onStopped(String cause);

        void onProfileChanged();

        void onProfileUpdateCompleted(UUID uuid);

        void onProfileUpdateFailed(UUID uuid, String reason);

        void onProfileLoaded();
    }

    private final Set<Observer> observers = new CopyOnWriteArraySet<>();
    private volatile boolean clashRunning = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uuid = intent.getStringExtra(Intents.EXTRA_UUID);
            if (Intents.ACTION_CLASH_STARTED.equals(action)) clashRunning = true;
            if (Intents.ACTION_CLASH_STOPPED.equals(action)) clashRunning = false;
            for (Observer observer : observers) {
                if (Intents.ACTION_CLASH_STARTED.equals(action)) {
                    observer.onStarted();
                } else if (Intents.ACTION_CLASH_STOPPED.equals(action)) {
                    observer.onStopped(intent.getStringExtra(Intents.EXTRA_STOP_REASON));
                } else if (Intents.ACTION_PROFILE_CHANGED.equals(action)) {
                    observer.onProfileChanged();
                } else if (Intents.ACTION_PROFILE_LOADED.equals(action)) {
                    observer.onProfileLoaded();
                } else if (Intents.ACTION_PROFILE_UPDATE_COMPLETED.equals(action)) {
                    observer.onProfileUpdateCompleted(UUID.fromString(uuid));
                } else if (Intents.ACTION_PROFILE_UPDATE_FAILED.equals(action)) {
                    observer.onProfileUpdateFailed(UUID.fromString(uuid), intent.getStringExtra(Intents.EXTRA_FAIL_REASON));
                }
            }
        }
    };

    public boolean getClashRunning() {
        return clashRunning;
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intents.ACTION_CLASH_STARTED);
        filter.addAction(Intents.ACTION_CLASH_STOPPED);
        filter.addAction(Intents.ACTION_PROFILE_CHANGED);
        filter.addAction(Intents.ACTION_PROFILE_LOADED);
        filter.addAction(Intents.ACTION_PROFILE_UPDATE_COMPLETED);
        filter.addAction(Intents.ACTION_PROFILE_UPDATE_FAILED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
