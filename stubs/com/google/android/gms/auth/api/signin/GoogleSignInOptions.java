/*
 * Stand-in for Google Sign-In's options, a sign-in service that no registry here serves.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(true);
	final boolean games;
	String idTokenClientId;
	String serverAuthCodeClientId;
	boolean email;

	private GoogleSignInOptions(boolean games)
	{
		this.games = games;
	}

	public static final class Builder
	{
		private final GoogleSignInOptions options;

		public Builder(GoogleSignInOptions base)
		{
			options = new GoogleSignInOptions(base.games);
			options.idTokenClientId = base.idTokenClientId;
			options.serverAuthCodeClientId = base.serverAuthCodeClientId;
			options.email = base.email;
		}

		/**
		 * Accepts any id, unlike Google Sign-In, which rejects an empty id or a differing second
		 * one.
		 */
		public Builder requestIdToken(String serverClientId)
		{
			options.idTokenClientId = serverClientId;
			return this;
		}

		public Builder requestServerAuthCode(String serverClientId)
		{
			options.serverAuthCodeClientId = serverClientId;
			return this;
		}

		public Builder requestEmail()
		{
			options.email = true;
			return this;
		}

		public GoogleSignInOptions build()
		{
			return options;
		}
	}
}
