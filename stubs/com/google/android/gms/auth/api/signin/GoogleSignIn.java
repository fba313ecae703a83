/*
 * Stand-in for Google Sign-In, a sign-in service that no registry here serves: the account chooser is
 * an Intent that the user answers with chooseAccount, and the last account signed in is remembered
 * until a client signs out.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
	/** The chooser's extra naming the last account signed in, which it offers again. */
	public static final String EXTRA_LAST_ACCOUNT = "lastAccount";
	static String lastAccount;

	private GoogleSignIn()
	{
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
	{
		return new GoogleSignInClient(options);
	}

	/**
	 * chooseAccount - the user answers the account chooser
	 * @param signInIntent : the chooser's Intent
	 * @param account : the account chosen; null or empty presses cancel
	 * @return the chooser's result Intent
	 */
	public static Intent chooseAccount(Intent signInIntent, String account)
	{
		Intent data = new Intent(signInIntent);
		if (account != null && !account.isEmpty())
		{
			data.putExtra("account", account);
		}
		return data;
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
	{
		String account = data == null ? null : data.getStringExtra("account");
		if (account == null)
		{
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
		}
		lastAccount = account;
		return Tasks.forResult(new GoogleSignInAccount(
			issue("id_token", data.getStringExtra("idTokenClientId"), account),
			issue("auth_code", data.getStringExtra("serverAuthCodeClientId"), account)));
	}

	/**
	 * issue - what the account gets for a client id, or null where none was asked for
	 */
	private static String issue(String kind, String clientId, String account)
	{
		return clientId == null ? null : kind + ":" + clientId + ":" + account;
	}
}
