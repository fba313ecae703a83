/*
 * Tests FirebaseAppleLogin against the Firebase stub. Each test starts a sign-in or a link and
 * answers the provider screen with answer(). It then compares the callbacks, which are recorded as
 * strings in results (and nonces) in the order they were called. FirebaseAuth is one shared static
 * instance, so its current user and any open screen would carry over between tests unless setUp
 * clears them.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAppleLoginTest
{
	private final FirebaseAuth auth = FirebaseAuth.getInstance();
	/**
	 * Holds "signIn success idToken statusCode" or "link success statusCode" in call order, so
	 * each test compares the whole list at once.
	 */
	private final List<String> results = new ArrayList<>();
	/**
	 * Holds the nonce passed to each sign-in callback, including refused ones, for the length,
	 * ASCII and uniqueness checks.
	 */
	private final List<String> nonces = new ArrayList<>();
	private Activity activity;
	private FirebaseAppleLogin login;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		login = new FirebaseAppleLogin(activity)
		{
			@Override
			public void nativeAppleSignInResult(boolean success, String nonce, String idToken, String statusCode)
			{
				nonces.add(nonce);
				results.add("signIn " + success + " " + idToken + " " + statusCode);
			}

			@Override
			public void nativeAppleAccountLinkResult(boolean success, String statusCode)
			{
				results.add("link " + success + " " + statusCode);
			}
		};
		// A screen left open by an earlier test would still be the pending result, and the login
		// would finish that task instead of opening a new screen, so it is cancelled before the
		// user is signed out.
		if (auth.getPendingAuthResult() != null)
		{
			auth.answerProviderScreen("");
		}
		auth.signOut();
	}

	/**
	 * answer - the user answers the open provider screen, then the Task listeners run
	 * @param account : the account signed in with; empty presses cancel
	 */
	private void answer(String account)
	{
		auth.answerProviderScreen(account);
		// Task listeners are posted to the main looper, so without idling no callback would reach
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signInWithAppleAnswersIdTokenWithNewNonce()
	{
		login.signInWithApple();
		Intent screen = shadowOf(activity).getNextStartedActivity();
		assertEquals("apple.com", screen.getStringExtra("providerId"));
		assertEquals(List.of("email", "name"), screen.getStringArrayListExtra("scopes"));
		assertEquals("ko", ((Map<?, ?>) screen.getSerializableExtra("customParameters")).get("locale"));
		answer("bob");
		auth.signOut();
		login.signInWithApple();
		answer("bob");
		// On success the stub's idToken is "id_token:apple.com:bob" and the status code is empty,
		// which gives the trailing space.
		assertEquals(List.of("signIn true id_token:apple.com:bob ", "signIn true id_token:apple.com:bob "), results);
		for (String nonce : nonces)
		{
			assertEquals(32, nonce.length());
			// 32 characters, each below 128, so every nonce is plain ASCII.
			assertTrue(nonce.chars().allMatch(c -> c < 128));
		}
		assertNotEquals(nonces.get(0), nonces.get(1));
	}

	@Test
	public void linkAppleAccountAnswersSuccess()
	{
		auth.signIn("alice", "google.com");
		login.linkAppleAccount();
		assertEquals("apple.com", shadowOf(activity).getNextStartedActivity().getStringExtra("providerId"));
		answer("bob");
		assertEquals(List.of("link true success"), results);
	}

	@Test
	public void refusedWithoutUserOrDuringAppleSession()
	{
		login.linkAppleAccount();
		auth.signIn("bob", "apple.com");
		login.signInWithApple();
		login.linkAppleAccount();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// None of the three refused calls opens a screen: no user gives "not logedin", and an
		// apple.com user gives "already logedin user" or "already logedin apple user". The refused
		// sign-in passes an empty idToken, hence the two spaces.
		assertEquals(List.of("link false not logedin",
			"signIn false  activitySignIn:onFailure : already logedin user",
			"link false already logedin apple user"), results);
		assertEquals(List.of(""), nonces);
	}

	@Test
	public void staleTokenDoesNotStopSignInOrLink()
	{
		auth.signIn("alice", "google.com");
		// A stale token is refreshed only later on the looper. answer() answers the screen before
		// idling, so this test passes only if the screen opens without waiting for that refresh.
		auth.getCurrentUser().expireIdToken(true);
		login.signInWithApple();
		answer("bob");
		auth.signIn("alice", "google.com");
		auth.getCurrentUser().expireIdToken(true);
		login.linkAppleAccount();
		answer("bob");
		assertEquals(List.of("signIn true id_token:apple.com:bob ", "link true success"), results);
	}

	@Test
	public void cancelledFlowAnswersFailureWithExceptionText()
	{
		login.signInWithApple();
		Task<AuthResult> signIn = auth.getPendingAuthResult();
		answer("");
		auth.signIn("alice", "google.com");
		login.linkAppleAccount();
		Task<AuthResult> link = auth.getPendingAuthResult();
		answer("");
		// A cancelled flow reports the task's exception text as the status code. Sign-in has an
		// empty idToken, hence the double space.
		assertEquals(List.of("signIn false  " + signIn.getException(), "link false " + link.getException()), results);
	}

	@Test
	public void pendingResultIsFinishedInsteadOfSecondFlow()
	{
		login.signInWithApple();
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		// A second call while a screen is pending opens nothing, yet both calls are answered once
		// the user signs in, so each result appears twice.
		login.signInWithApple();
		assertNull(shadowOf(activity).getNextStartedActivity());
		answer("bob");
		auth.signIn("alice", "google.com");
		login.linkAppleAccount();
		login.linkAppleAccount();
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		assertNull(shadowOf(activity).getNextStartedActivity());
		answer("bob");
		assertEquals(List.of("signIn true id_token:apple.com:bob ", "signIn true id_token:apple.com:bob ",
			"link true success", "link true success"), results);
	}
}
