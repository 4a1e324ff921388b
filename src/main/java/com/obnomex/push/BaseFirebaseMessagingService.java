package com.obnomex.push;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * The app's base for Firebase messaging: messages and new tokens arrive through the
 * FirebaseMessagingService callbacks, which PushService overrides.
 */
public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {
}
