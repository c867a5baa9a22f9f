/*
 * Hosts the app's screens as fragments in the rootFrag container and switches between the launcher
 * screen and the signed-in screen. onCreate shows the launcher, or a fragment restored from saved
 * state. login registers the broadcast receivers once, marks the user as loaded, sends the push
 * token and shows InsideFragment. logout, or a logout broadcast, clears that state and returns to
 * the launcher. The receivers stay registered until onDestroy, and activity and permission results
 * are passed on to a shared handler.
 */
package com.torleza;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.torleza.actions.BroadcastActions;
import com.torleza.fragments.InsideFragment;
import com.torleza.fragments.LauncherFragment;
import com.prinerio.StApplication;
import com.prinerio.components.compMain;
import com.prinerio.util.ActivityResultHandler;
import com.prinerio.util.AppUtils;
import com.prinerio.util.FragmentNavigator;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.UserCache;
import com.prinerio.util.UserUtils;
import com.prinerio.widgets.AlertHelper;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
	/**
	 * Each receiver stays null until the first login creates and registers it, so later logins
	 * don't register it twice and onDestroy can tell which ones to unregister.
	 */
	private MessageReceiver messageReceiver;
	private LikeReceiver likeReceiver;
	private LogoutReceiver logoutReceiver;
	private TokenReceiver tokenReceiver;

	private ViewGroup rootLayout;

	private void initApp() {
		// A "backend.url" system property, when set, replaces the built-in backend address.
		StApplication.backendUrl = System.getProperty("backend.url", "http://www.app-backend.example/");
		StApplication.initNotificationSound(getApplicationContext());
	}

	public void login(String loginName) {
		if (likeReceiver == null) {
			likeReceiver = new LikeReceiver();
			IntentFilter filter = new IntentFilter(BroadcastActions.ACTION_NEW_LIKE);
			registerReceiver(likeReceiver, filter);
		}

		if (messageReceiver == null) {
			messageReceiver = new MessageReceiver();
			IntentFilter filter = new IntentFilter(BroadcastActions.ACTION_NEW_INBOX_MESSAGE);
			registerReceiver(messageReceiver, filter);
		}

		if (logoutReceiver == null) {
			logoutReceiver = new LogoutReceiver();
			registerReceiver(logoutReceiver, new IntentFilter(AppUtils.ACTION_LOGOUT));
		}

		if (tokenReceiver == null) {
			tokenReceiver = new TokenReceiver();
			registerReceiver(tokenReceiver, new IntentFilter(BroadcastActions.ACTION_NEW_FIREBASE_TOKEN));
		}

		// Setting loaded here also lets the token-refresh service broadcast new tokens from now
		// on.
		UserUtils.currentUsername = loginName;
		UserUtils.loaded = true;
		UserCache.refresh();

		// Pops every back-stack entry so screens from before login can't be returned to with Back.
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// The current token can still be null at this point; sendToken then sends nothing, and a
		// token issued later arrives through TokenReceiver.
		sendToken(FirebaseInstanceId.getInstance().getToken());

		InsideFragment fragment = InsideFragment.newInstance();
		FragmentNavigator.showFragment(this, R.id.rootFrag, fragment);
	}

	/**
	 * Queues a request carrying the token under "token" for "apiin/cx"; a null or empty token is
	 * dropped without a request.
	 */
	private static void sendToken(String token) {
		if (!TextUtils.isEmpty(token)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", token);
			NetworkErrors.enqueueRequest(params, "apiin/cx");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityResultHandler.dispatchActivityResult(requestCode, resultCode, data);
	}

	/**
	 * forceClose ends the whole process with System.exit instead of returning to the launcher; the
	 * leave dialog in onBackPressed uses it.
	 */
	public void logout(boolean forceClose) {
		if (forceClose) {
			System.exit(0);
		} else {
			// Clearing loaded also stops the token-refresh service from broadcasting new tokens.
			UserUtils.loaded = false;
			UserUtils.currentUsername = "";
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			Fragment fragment = LauncherFragment.newInstance();
			FragmentNavigator.showFragment(this, R.id.rootFrag, fragment);
		}
	}

	@Override
	public void onBackPressed() {
		// With zero or one back-stack entry there is nothing to go back to, so the user is asked
		// to confirm leaving; with two or more, only the top entry is popped.
		if (getFragmentManager().getBackStackEntryCount() <= 1) {
			AlertHelper.showAlert(
					MainActivity.this,
					R.drawable.ic_warning_red,
					"Leave Confirmation",
					"You are going to leaving this app. Are you sure?", true);
			AlertHelper.setNoButtonText("No");
			// Confirming calls logout(true), which exits the process rather than showing the
			// launcher.
			AlertHelper.setYesButton("Yes", new AlertHelper.ConfirmCallback() {
				@Override
				public void onConfirm() {
					logout(true);
				}
			});
		} else {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (rootLayout == null) {
			setContentView(R.layout.activity_main);
			rootLayout = (ViewGroup) findViewById(R.id.rootFrag);
			// The backend address and notification sound are set before any fragment is shown.
			initApp();
			FirebaseApp.initializeApp(this);

			Fragment fragment = null;
			// A fragment saved by onSaveInstanceState under "Fragment_Saved_Name" is shown again,
			// and the early return skips the launcher screen.
			if (savedInstanceState != null) {
				fragment = getFragmentManager()
						.getFragment(savedInstanceState, "Fragment_Saved_Name");
				if (fragment != null) {
					FragmentNavigator.showFragment(this, R.id.rootFrag, fragment);
					return;
				}
			}

			fragment = LauncherFragment.newInstance();
			FragmentNavigator.showFragment(this, R.id.rootFrag, fragment);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only receivers that login created were registered, so null entries are skipped;
		// unregistering a receiver that was never registered would throw.
		for (BroadcastReceiver receiver : new BroadcastReceiver[] {likeReceiver, messageReceiver, logoutReceiver, tokenReceiver}) {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ActivityResultHandler.dispatchPermissionResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The top entry sits at count minus one, for example index 2 when there are 3 entries; an
		// empty stack gives -1 and nothing is saved.
		int backStackIndex = getFragmentManager().getBackStackEntryCount() - 1;
		if (backStackIndex >= 0) {
			FragmentManager.BackStackEntry backStackEntry = getFragmentManager()
					.getBackStackEntryAt(backStackIndex);
			if (backStackEntry != null) {
				String name = backStackEntry.getName();
				if (!TextUtils.isEmpty(name)) {
					// The entry's name is used as a fragment tag, and only a fragment found under
					// it is saved for onCreate to show again.
					Fragment fragment = getFragmentManager().findFragmentByTag(name);
					if (fragment != null) {
						getFragmentManager().putFragment(outState, "Fragment_Saved_Name", fragment);
					}
				}
			}
		}
	}

	/**
	 * Handles logout broadcasts by returning to the launcher, without exiting the process.
	 */
	private class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			logout(false);
		}
	}

	/**
	 * Takes the token that the token-refresh service puts under "new_firebase_token" and sends it
	 * to the backend.
	 */
	private class TokenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			sendToken(intent.getStringExtra("new_firebase_token"));
		}
	}

	/**
	 * Like broadcasts and inbox-message broadcasts both only refresh the inbox icon; their intent
	 * extras are not read.
	 */
	private class LikeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			compMain.getInstance().refreshInboxDrawable();
		}
	}

	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			compMain.getInstance().refreshInboxDrawable();
		}
	}
}
