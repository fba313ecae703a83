/*
 * Tests FirebaseGoogleLogin against the Google Sign-In and Firebase stubs. chooser() idles the
 * looper and takes the chooser the activity started. answer() forwards the stub's result Intent
 * through onActivityResult, as the engine does. offered() reads whether the chooser still names
 * the last account, which tells whether the client was signed out first.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fg.ssaos.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseGoogleLoginTest
{
	private final FirebaseAuth auth = FirebaseAuth.getInstance();
	private final List<String> results = new ArrayList<>();
	private Activity activity;
	private FirebaseGoogleLogin login;
	private String clientId;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The stub builds tokens from whatever client id was requested, so matching this value
		// shows the login asked for the web client id.
		clientId = activity.getString(R.string.default_web_client_id);
		login = new FirebaseGoogleLogin(activity)
		{
			@Override
			public void nativeGoogleSignInResult(boolean success, String idToken)
			{
				results.add("signIn " + success + " " + idToken);
			}

			@Override
			public void nativeGoogleGameSignInResult(boolean success, String serverAuthCode)
			{
				results.add("games " + success + " " + serverAuthCode);
			}
		};
		auth.signOut();
	}

	/**
	 * chooser - runs the Task listeners, then takes the chooser that the activity started
	 */
	private IntentForResult chooser()
	{
		// The chooser may start only after a Firebase token check completes, so the looper must
		// run first.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * answer - the user answers the chooser, and the result is forwarded as the engine does
	 * @param account : the account chosen; empty presses cancel
	 */
	private void answer(IntentForResult chooser, String account)
	{
		login.onActivityResult(chooser.requestCode, Activity.RESULT_OK, GoogleSignIn.chooseAccount(chooser.intent, account));
	}

	/**
	 * offered - the account that the next chooser offers again, null once the client signed out
	 */
	private String offered()
	{
		return chooser().intent.getStringExtra(GoogleSignIn.EXTRA_LAST_ACCOUNT);
	}

	@Test
	public void signInWithGoogleAnswersIdTokenForWebClientId()
	{
		login.signInWithGoogle();
		IntentForResult chooser = chooser();
		// Plain sign-in uses request code 10000, Games uses 10001, and 10002 is ignored, as the
		// last test shows.
		assertEquals(10000, chooser.requestCode);
		answer(chooser, "alice");
		assertEquals(List.of("signIn true id_token:" + clientId + ":alice"), results);
	}

	@Test
	public void gamesSignInAnswersServerAuthCodeForWebClientId()
	{
		login.checkTokenThenStartGamesSignIn();
		IntentForResult chooser = chooser();
		assertEquals(10001, chooser.requestCode);
		answer(chooser, "alice");
		// The stub issues "auth_code:<clientId>:alice" only because serverAuthCodeClientId was
		// requested.
		assertEquals(List.of("games true auth_code:" + clientId + ":alice"), results);
	}

	@Test
	public void signOutRequestSkipsCheckAndClientSignOutOnce()
	{
		login.signInWithGoogle();
		answer(chooser(), "alice");
		auth.signIn("alice", "apple.com");
		login.requestSignOut();
		// After requestSignOut, one call skips both the check and the client sign-out. The next
		// call, with an apple.com user, signs the client out, so nothing is offered.
		login.signInWithGoogle();
		// started at once, with no Firebase check to wait for, and the account not signed out
		assertEquals("alice", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(GoogleSignIn.EXTRA_LAST_ACCOUNT));
		login.signInWithGoogle();
		assertNull(offered());
	}

	@Test
	public void clientIsSignedOutFirstUnlessProviderIsGoogle()
	{
		login.signInWithGoogle();
		answer(chooser(), "alice");
		// A Firebase user from google.com keeps the client signed in, so alice is offered again.
		// With an apple.com user the client is signed out first.
		auth.signIn("alice", "google.com");
		login.signInWithGoogle();
		assertEquals("alice", offered());
		login.checkTokenThenStartGamesSignIn();
		assertEquals("alice", offered());
		auth.signIn("alice", "apple.com");
		login.checkTokenThenStartGamesSignIn();
		assertNull(offered());
	}

	@Test
	public void failedTokenFetchStartsOneChooser()
	{
		auth.signIn("alice", "google.com");
		// false makes the token refresh fail, and a single chooser must still start for each
		// request code.
		auth.getCurrentUser().expireIdToken(false);
		login.signInWithGoogle();
		assertEquals(10000, chooser().requestCode);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		login.checkTokenThenStartGamesSignIn();
		assertEquals(10001, chooser().requestCode);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void cancelledChooserAnswersFailureAndOtherCodesAreIgnored()
	{
		login.signInWithGoogle();
		// A cancelled chooser answers false with an empty string, not null, as "signIn false "
		// shows.
		answer(chooser(), "");
		login.checkTokenThenStartGamesSignIn();
		IntentForResult chooser = chooser();
		answer(chooser, "");
		// An unhandled request code produces no callback, even with an account chosen.
		login.onActivityResult(10002, Activity.RESULT_OK, GoogleSignIn.chooseAccount(chooser.intent, "alice"));
		assertEquals(List.of("signIn false ", "games false "), results);
	}
}
