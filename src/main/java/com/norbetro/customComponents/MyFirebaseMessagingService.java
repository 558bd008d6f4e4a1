/*
 * Receives Firebase Cloud Messaging messages and passes each one to the base service, with no
 * handling of its own.
 */
package com.norbetro.customComponents;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);


    }


}
