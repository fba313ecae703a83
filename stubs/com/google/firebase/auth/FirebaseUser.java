/*
 * Stand-in for Firebase Auth's user, a sign-in service that no registry here serves.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseUser
{
	private final String uid;
	private final String signInProvider;
	private boolean tokenStale;
	private boolean online;

	FirebaseUser(String uid, String signInProvider)
	{
		this.uid = uid;
		this.signInProvider = signInProvider;
	}

	public String getUid()
	{
		return uid;
	}

	public Task<GetTokenResult> getIdToken(boolean forceRefresh)
	{
		Map<String, Object> firebase = new HashMap<>();
		firebase.put("sign_in_provider", signInProvider);
		Map<String, Object> claims = new HashMap<>();
		claims.put("sub", uid);
		claims.put("firebase", firebase);
		GetTokenResult token = new GetTokenResult("id_token:firebase:" + uid, claims);
		if (!tokenStale)
		{
			return Tasks.forResult(token);
		}
		// a stale token is refreshed over the network, and the task completes later on the main thread
		TaskCompletionSource<GetTokenResult> refresh = new TaskCompletionSource<>();
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (online)
			{
				tokenStale = false;
				refresh.setResult(token);
			}
			else
			{
				refresh.setException(new IOException("network unreachable"));
			}
		});
		return refresh.getTask();
	}

	/**
	 * expireIdToken - the cached ID token goes stale, so the next getIdToken refreshes it
	 * @param online : false makes the refresh fail as without a network
	 */
	public void expireIdToken(boolean online)
	{
		this.tokenStale = true;
		this.online = online;
	}

	public Task<AuthResult> startActivityForLinkWithProvider(Activity activity, OAuthProvider provider)
	{
		return FirebaseAuth.getInstance().openScreen(activity, provider, this);
	}
}
