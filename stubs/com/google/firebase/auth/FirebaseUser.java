/*
 * Stand-in for Firebase Auth's user, a sign-in service that no registry here serves.
 */
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseUser
{
	private final String uid;
	private final String signInProvider;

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
		return Tasks.forResult(new GetTokenResult("id_token:firebase:" + uid, claims));
	}

	public Task<AuthResult> startActivityForLinkWithProvider(Activity activity, OAuthProvider provider)
	{
		return FirebaseAuth.getInstance().openScreen(activity, provider, this);
	}
}
