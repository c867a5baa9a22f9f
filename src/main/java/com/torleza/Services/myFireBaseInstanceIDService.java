/*
 * Passes a refreshed push token on to MainActivity as a broadcast, and MainActivity sends it to
 * the backend.
 */
package com.torleza.Services;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.torleza.actions.BroadcastActions;
import com.prinerio.util.UserUtils;

public class myFireBaseInstanceIDService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		// While no user is logged in the new token is skipped; login sends the current token
		// itself.
		if (UserUtils.loaded) {
			Intent intent = new Intent(BroadcastActions.ACTION_NEW_FIREBASE_TOKEN);
			intent.putExtra("new_firebase_token", FirebaseInstanceId.getInstance().getToken());
			sendBroadcast(intent);
		}
	}
}
