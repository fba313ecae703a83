/*
 * Stand-in for Firebase Auth's OAuth provider, a sign-in service that no registry here serves.
 */
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OAuthProvider
{
	final String providerId;
	final ArrayList<String> scopes = new ArrayList<>();
	final HashMap<String, String> customParameters = new HashMap<>();

	private OAuthProvider(String providerId)
	{
		this.providerId = providerId;
	}

	public static Builder newBuilder(String providerId)
	{
		return new Builder(new OAuthProvider(providerId));
	}

	public static class Builder
	{
		private final OAuthProvider provider;

		private Builder(OAuthProvider provider)
		{
			this.provider = provider;
		}

		public Builder setScopes(List<String> scopes)
		{
			provider.scopes.clear();
			provider.scopes.addAll(scopes);
			return this;
		}

		public Builder addCustomParameter(String name, String value)
		{
			provider.customParameters.put(name, value);
			return this;
		}

		/**
		 * Returns the builder's own object, so later builder calls change it; Firebase builds a
		 * new provider.
		 */
		public OAuthProvider build()
		{
			return provider;
		}
	}
}
