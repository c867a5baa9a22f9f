/*
 * Turns incoming push messages into in-app broadcasts limited to this app's package. Data messages
 * are read for their action, sender and body fields and routed by action code. Messages without
 * data are routed by notification title to the inbox or like broadcast, which MainActivity's
 * receivers pick up.
 */
package com.torleza.Services;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torleza.actions.BroadcastActions;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class myFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		// Data messages take priority, and the notification payload is only checked when the data
		// map is empty.
		if (remoteMessage.getData().entrySet().size() > 0) {
			try {
				String action = "";
				String sender = "";
				String body = "";
				Intent intent;
				JSONObject jsonObject = new JSONObject();
				Iterator it = remoteMessage.getData().entrySet().iterator();

				String key;
				String value;
				Map.Entry pair;
				// Fields other than action, sender and body don't affect routing; any of the three
				// that is absent stays an empty string.
				while(it.hasNext()) {
					pair = (Map.Entry)it.next();
					key = (String)pair.getKey();
					value = (String)pair.getValue();
					if (!TextUtils.isEmpty(key)) {
						jsonObject.put(key, value);
					}

					switch (key) {
						case "action":
							action = value;
							break;
						case "sender":
							sender = value;
							break;
						case "body":
							body = value;
							break;
					}
				}

				// Action "4" is an inbox message, "3" a user-online update and "2" an unread
				// count; any other value, including a missing action, is broadcast as a chat
				// message.
				switch (action) {
					case "4":
						intent = new Intent(BroadcastActions.ACTION_NEW_INBOX_MESSAGE);
						intent.putExtra("action",action);
						intent.putExtra("sender",sender);
						intent.putExtra("body",body);
						sendBroadcast(intent.setPackage(getPackageName()));
						break;
					case "3":
						intent = new Intent(BroadcastActions.ACTION_USER_ONLINE);
						intent.putExtra("body",body);
						sendBroadcast(intent.setPackage(getPackageName()));
						break;
					case "2":
						intent = new Intent(BroadcastActions.ACTION_UNREAD_MESSAGES_COUNT);
						intent.putExtra("body",body);
						sendBroadcast(intent.setPackage(getPackageName()));
						break;
					default:
						intent = new Intent(BroadcastActions.ACTION_NEW_CHAT_MESSAGE);
						intent.putExtra("action",action);
						intent.putExtra("sender",sender);
						intent.putExtra("body",body);
						sendBroadcast(intent.setPackage(getPackageName()));
						break;

				}
			} catch (JSONException e) {
			}
		} else if (remoteMessage.getNotification() != null) {
			String title = remoteMessage.getNotification().getTitle();
			// The title must match exactly; any other title, or no title, sends nothing.
			if (Objects.equals(title, "New Message")) {
				Intent intent = new Intent(BroadcastActions.ACTION_NEW_INBOX_MESSAGE);
				intent.putExtra("message", remoteMessage.getNotification().getBody());
				sendBroadcast(intent.setPackage(getPackageName()));
			} else if (Objects.equals(title, "New Like")) {
				Intent intent = new Intent(BroadcastActions.ACTION_NEW_LIKE);
				intent.putExtra("like", remoteMessage.getNotification().getBody());
				sendBroadcast(intent.setPackage(getPackageName()));
			}
		}
	}
}
