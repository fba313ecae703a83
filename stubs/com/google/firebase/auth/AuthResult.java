/*
 * Stand-in for Firebase Auth's sign-in result, a sign-in service that no registry here serves.
 */
package com.google.firebase.auth;

public class AuthResult
{
	private final FirebaseUser user;
	private final OAuthCredential credential;

	AuthResult(FirebaseUser user, OAuthCredential credential)
	{
		this.user = user;
		this.credential = credential;
	}

	public FirebaseUser getUser()
	{
		return user;
	}

	public OAuthCredential getCredential()
	{
		return credential;
	}
}
