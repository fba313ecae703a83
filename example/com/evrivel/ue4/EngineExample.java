/*
 * Example that does the game engine's part, which is not rebuilt here: a plain Activity stands in for
 * the game's, the overridden native callbacks print what the engine's C++ side would get, and the user
 * at the stand-in screens signs in with the accounts given as -Dgoogle=... and -Dapple=... (empty is
 * cancel). Run by `mvn -q -Pexample test` under Robolectric.
 */
package com.evrivel.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class EngineExample
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final FirebaseAuth auth = FirebaseAuth.getInstance();
	private final String google = System.getProperty("google", "");
	private final String apple = System.getProperty("apple", "");

	private final FirebaseGoogleLogin googleLogin = new FirebaseGoogleLogin(activity)
	{
		@Override
		public void nativeGoogleSignInResult(boolean success, String idToken)
		{
			System.out.println("nativeGoogleSignInResult(" + success + ", \"" + idToken + "\")");
		}

		@Override
		public void nativeGoogleGameSignInResult(boolean success, String serverAuthCode)
		{
			System.out.println("nativeGoogleGameSignInResult(" + success + ", \"" + serverAuthCode + "\")");
		}
	};

	private final FirebaseAppleLogin appleLogin = new FirebaseAppleLogin(activity)
	{
		@Override
		public void nativeAppleSignInResult(boolean success, String nonce, String idToken, String statusCode)
		{
			// the nonce may hold control characters: each prints as ?
			System.out.println("nativeAppleSignInResult(" + success + ", \"" + nonce.replaceAll("\\p{Cntrl}", "?") + "\", \"" + idToken + "\", \"" + statusCode + "\")");
		}

		@Override
		public void nativeAppleAccountLinkResult(boolean success, String statusCode)
		{
			System.out.println("nativeAppleAccountLinkResult(" + success + ", \"" + statusCode + "\")");
		}
	};

	/**
	 * chooseGoogleAccount - the user answers the chooser, whose result the engine forwards
	 */
	private void chooseGoogleAccount()
	{
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("onActivityResult(" + chooser.requestCode + ")");
		googleLogin.onActivityResult(chooser.requestCode, Activity.RESULT_OK, GoogleSignIn.chooseAccount(chooser.intent, google));
	}

	/**
	 * answerAppleScreen - the user answers Firebase's apple.com screen
	 */
	private void answerAppleScreen()
	{
		if (auth.getPendingAuthResult() != null)
		{
			auth.answerProviderScreen(apple);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run()
	{
		System.out.println("Google sign-in");
		googleLogin.signInWithGoogle();
		chooseGoogleAccount();
		if (!google.isEmpty())
		{
			// the game signs the Firebase user in with the Google ID token
			auth.signIn(google, "google.com");
		}
		System.out.println("Play Games sign-in");
		googleLogin.checkTokenThenStartGamesSignIn();
		chooseGoogleAccount();
		System.out.println("Apple account link");
		appleLogin.linkAppleAccount();
		answerAppleScreen();
		System.out.println("Google sign-out request, then Google sign-in");
		googleLogin.requestSignOut();
		googleLogin.signInWithGoogle();
		chooseGoogleAccount();
		System.out.println("Apple sign-in");
		appleLogin.signInWithApple();
		answerAppleScreen();
	}
}
