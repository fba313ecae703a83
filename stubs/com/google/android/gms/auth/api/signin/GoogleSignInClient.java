/*
 * Stand-in for Google Sign-In's client, a sign-in service that no registry here serves.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
	public static final String ACTION_CHOOSER = "com.google.android.gms.auth.ACCOUNT_CHOOSER";
	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options)
	{
		this.options = options;
	}

	/**
	 * Returns an already finished task, while Google Sign-In's sign-out may finish later.
	 */
	public Task<Void> signOut()
	{
		GoogleSignIn.lastAccount = null;
		return Tasks.forResult(null);
	}

	public Intent getSignInIntent()
	{
		return new Intent(ACTION_CHOOSER)
			.putExtra("games", options.games)
			.putExtra("idTokenClientId", options.idTokenClientId)
			.putExtra("serverAuthCodeClientId", options.serverAuthCodeClientId)
			.putExtra("email", options.email)
			.putExtra(GoogleSignIn.EXTRA_LAST_ACCOUNT, GoogleSignIn.lastAccount);
	}
}
