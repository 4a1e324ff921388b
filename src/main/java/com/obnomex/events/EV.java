/*
 * Keeps a process-wide map from event name to receivers, shared by all threads under the class
 * lock. Every post goes through a main-looper Handler, even with zero delay, so receivers run on
 * the main thread after its current work.
 */
package com.obnomex.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's event bus. Events may be posted from any thread; they reach the registered receivers
 * on the main thread. A receiver that returns false is dropped.
 */
public class EV {

    private static final Map<String, List<EvReceiver>> sReceivers = new HashMap<>();

    public static synchronized void register(String event, EvReceiver receiver) {
        List<EvReceiver> receivers = sReceivers.get(event);
        if (receivers == null) {
            receivers = new ArrayList<>();
            sReceivers.put(event, receivers);
        }
        // Registering the same receiver twice for one event keeps one entry, so it is called once
        // per post.
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    private static synchronized void unregister(String event, EvReceiver receiver) {
        List<EvReceiver> receivers = sReceivers.get(event);
        if (receivers != null) {
            receivers.remove(receiver);
        }
    }

    public static void post(String event, Object data) {
        postDelayed(event, data, 0);
    }

    public static void postDelayed(final String event, final Object data, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                List<EvReceiver> receivers;
                // Receivers are looked up when the event runs, not when it is posted, so one
                // registered during the delay still gets it.
                synchronized (EV.class) {
                    if (!sReceivers.containsKey(event)) {
                        return;
                    }
                    // A copy is walked so receivers can register or be dropped during dispatch
                    // without changing this list.
                    receivers = new ArrayList<>(sReceivers.get(event));
                }
                for (EvReceiver receiver : receivers) {
                    if (!receiver.uiEvent(event, data)) {
                        unregister(event, receiver);
                    }
                }
            }
        }, delayMs);
    }
}
