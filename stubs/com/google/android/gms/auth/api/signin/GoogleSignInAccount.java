/*
 * Stand-in for Google Sign-In's account, a sign-in service that no registry here serves.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
	private final String idToken;
	private final String serverAuthCode;

	GoogleSignInAccount(String idToken, String serverAuthCode)
	{
		this.idToken = idToken;
		this.serverAuthCode = serverAuthCode;
	}

	public String getIdToken()
	{
		return idToken;
	}

	public String getServerAuthCode()
	{
		return serverAuthCode;
	}
}
