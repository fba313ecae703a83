/*
 * Stand-in for Firebase Auth, a sign-in service that no registry here serves: one instance holds the
 * current user, and a provider's sign-in screen is an Intent that the user answers with
 * answerProviderScreen.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseAuth
{
	public static final String ACTION_PROVIDER_SCREEN = "com.google.firebase.auth.PROVIDER_SCREEN";
	private static final FirebaseAuth instance = new FirebaseAuth();
	private FirebaseUser currentUser;
	private TaskCompletionSource<AuthResult> screen;
	private OAuthProvider screenProvider;
	private FirebaseUser screenLinkUser;

	public static FirebaseAuth getInstance()
	{
		return instance;
	}

	public FirebaseUser getCurrentUser()
	{
		return currentUser;
	}

	/**
	 * getPendingAuthResult - the flow of the provider screen that is open, or null
	 */
	public Task<AuthResult> getPendingAuthResult()
	{
		return screen == null ? null : screen.getTask();
	}

	public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider)
	{
		return openScreen(activity, provider, null);
	}

	/**
	 * openScreen - starts the provider's sign-in screen on the activity
	 * @param linkUser : the user that the provider is linked to, or null to sign in
	 */
	Task<AuthResult> openScreen(Activity activity, OAuthProvider provider, FirebaseUser linkUser)
	{
		activity.startActivity(new Intent(ACTION_PROVIDER_SCREEN)
			.putExtra("providerId", provider.providerId)
			.putStringArrayListExtra("scopes", provider.scopes)
			.putExtra("customParameters", provider.customParameters));
		screen = new TaskCompletionSource<>();
		screenProvider = provider;
		screenLinkUser = linkUser;
		return screen.getTask();
	}

	/**
	 * answerProviderScreen - the user signs in at the open provider screen
	 * @param account : the account signed in with; null or empty presses cancel
	 */
	public void answerProviderScreen(String account)
	{
		TaskCompletionSource<AuthResult> flow = screen;
		screen = null;
		if (account == null || account.isEmpty())
		{
			flow.setException(new Exception("the user cancelled the " + screenProvider.providerId + " sign-in screen"));
			return;
		}
		FirebaseUser user = screenLinkUser;
		if (user == null)
		{
			signIn(account, screenProvider.providerId);
			user = currentUser;
		}
		String idToken = "id_token:" + screenProvider.providerId + ":" + account;
		flow.setResult(new AuthResult(user, new OAuthCredential(idToken)));
	}

	/**
	 * signIn - signs a user in, as the game does with a provider's ID token
	 * @param account : the account signed in with
	 * @param providerId : its sign-in provider, such as google.com
	 */
	public void signIn(String account, String providerId)
	{
		currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(account.getBytes()).toString(), providerId);
	}

	public void signOut()
	{
		currentUser = null;
	}
}
