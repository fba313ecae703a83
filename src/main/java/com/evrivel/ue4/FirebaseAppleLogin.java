/*
 * Runs Sign in with Apple and Apple account linking through Firebase Auth's provider flow, and
 * reports each outcome to native code through the two native callbacks. signInWithApple makes a
 * fresh nonce and stores it in the nonce field. It then either attaches to a pending auth result
 * or starts the provider activity. Its success paths hand the credential's ID token to
 * reportAppleIdToken, which passes it on with that stored nonce. linkAppleAccount uses the same
 * pending-or-start pattern but links Apple to the already signed-in user. Failures are reported
 * with the exception text or a fixed message as the status code.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

class FirebaseAppleLogin
{
	/**
	 * Host activity from which the Apple provider activity is launched for both sign-in and
	 * linking.
	 */
	private Activity activity;
	/**
	 * Written by signInWithApple and read by reportAppleIdToken, so a reported token reaches
	 * native code with the nonce of the most recent signInWithApple call. It is null until that
	 * method first runs.
	 */
	private String nonce;
	
	/**
	 * FirebaseAppleLogin - constructor
	 * @param activity : activity
	 */	
	public FirebaseAppleLogin(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * generateNonce - nonce 를 생성
	 * @param length : nonce 길이
	 * @return nonce : nonce 값을 반환한다.
	 */	
	private String generateNonce(int length) 
	{
		// Fills the byte array with random bytes and decodes them as US-ASCII. With both error
		// actions set to IGNORE, bytes of 0x80 and above are dropped, so one pass yields only some
		// characters. The loop repeats until all length characters are filled. The result can hold
		// any of the 128 ASCII values, control characters included.
		SecureRandom random = new SecureRandom();
		final CharsetDecoder decoder = StandardCharsets.US_ASCII.newDecoder();
		decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
		decoder.onMalformedInput(CodingErrorAction.IGNORE);
		byte[] bytes = new byte[length];
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		CharBuffer charBuffer = CharBuffer.allocate(length);
		// Example for length 32: a pass of 32 random bytes gives about 16 characters below 0x80 on
		// average. Later passes append more, and once the char buffer is full, decode stops and
		// leaves the remaining bytes unread.
		while (charBuffer.hasRemaining()) 
		{
		  random.nextBytes(bytes);
		  ((Buffer) byteBuffer).rewind();
		  // Rewinding the byte buffer just before lets the same array be decoded again after
		  // nextBytes refills it. Resetting the decoder clears its state between passes.
		  // endOfInput is false because more input may follow.
		  decoder.reset();
		  decoder.decode(byteBuffer, charBuffer, false);
		}
		((Buffer) charBuffer).flip();
		// The flip sets the limit to the number of characters written, so toString returns exactly
		// length characters.
		return charBuffer.toString();
	}
	
	/**
	 * sha256Hex - nonce 의 sha256 를 구한다. (Apple 용)
	 * @param toEncrypt : 암호화할 String 값
	 * @return  : 암호화된 HEX 포멧의 String 값을 반환한다.
	 */	
	private String sha256Hex(String toEncrypt) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// getBytes uses the platform default charset; in UTF-8, Android's default, each ASCII
		// character is one byte.
		digest.update(toEncrypt.getBytes());
		final byte[] hash = digest.digest();
		final StringBuilder hexString = new StringBuilder();
		for (byte element : hash) {
		   // %02x turns each signed byte into two lowercase hex digits, so byte -1 prints as ff
		   // and the 32-byte digest becomes a 64-character string.
		   hexString.append(String.format("%02x", element));
		}
		return hexString.toString();
	}
	
	/**
	 * nativeAppleSignInResult - Apple 로그인 결과를 네이티브로 전달
	 */		
	public native void nativeAppleSignInResult(boolean success, String nonce, String idToken, String statusCode);
	
	/**
	 * nativeAppleAccountLinkResult - Apple 계정 연동 결과를 네이티브로 전달
	 */		
	public native void nativeAppleAccountLinkResult(boolean success, String statusCode);
	
	/**
	 * linkAppleAccount - 현재 로그인된 계정에 Apple 계정을 연동한다.
	 */	
	public void linkAppleAccount()
	{
		FirebaseAuth mAuth = FirebaseAuth.getInstance();
		
		// A non-null pending result means an earlier provider flow is still running or has
		// finished. Its outcome is reported instead of starting a second flow.
		Task<AuthResult> pending = mAuth.getPendingAuthResult();
		if (pending == null) 
		{
			Log.d("FirebaseApple : ", "AccountLink pending: null");
			
			String user_signInProvider_str = "";
			FirebaseUser user = mAuth.getCurrentUser();
			// Linking needs a signed-in user with a non-empty uid; otherwise native code gets a
			// failure and no provider activity starts.
			if(user == null || user.getUid() == null || user.getUid().isEmpty())
			{
				  Log.e("FirebaseApple : ", "doAppleLinkAccount : not logedin");
				  nativeAppleAccountLinkResult(false, "not logedin" );
				  return;
			}

			// The sign-in provider of the current session decides the outcome: linking is refused
			// when it is already apple.com. A token that is still being refreshed or failed gives no
			// provider, and linking goes on.
			Task<GetTokenResult> mGetToken = user.getIdToken(false);
			if (mGetToken.isSuccessful())
			{
				user_signInProvider_str = mGetToken.getResult().getSignInProvider();
			}
			Log.d("FirebaseApple : ", "user.getSignInProvider Apple : " + user_signInProvider_str);
			
			if(user_signInProvider_str.equals("apple.com")) 
			{
				  Log.e("FirebaseApple : ", "doAppleLinkAccount : already logedin apple user");
				  nativeAppleAccountLinkResult(false, "already logedin apple user" );
				  return;
			}

			// The provider asks Apple for the email and name scopes, and a new builder is made on
			// every call.
			OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
			List<String> scopes =
					new ArrayList<String>() {
						{
							add("email");
							add("name");
						}
					};

			provider.setScopes(scopes);
			provider.addCustomParameter("locale", "ko"); // language Code
			
			// Opens the provider flow from the stored activity and links the returned Apple
			// credential to the current user. The result is reported as "success" or as the
			// exception text.
			user.startActivityForLinkWithProvider(this.activity, provider.build())
				.addOnSuccessListener(
					new OnSuccessListener<AuthResult>() {
						@Override
						public void onSuccess(AuthResult authResult) {
							Log.d("FirebaseApple : ", "activitySignInLink:onSuccess: " + authResult.getUser());
							nativeAppleAccountLinkResult(true, "success" );
						}
					})
				.addOnFailureListener(
					new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Log.d("FirebaseApple : ", "activitySignInLink:onFailure : " + e);
							nativeAppleAccountLinkResult(false, e.toString() );
						}
					});
				} 
		else 
		{
			// There's something already here! Finish the sign-in for your user.
			pending.addOnSuccessListener(
					new OnSuccessListener<AuthResult>() {
						@Override
						public void onSuccess(AuthResult authResult) {
							// Only the outcome is passed on; the AuthResult itself is logged and
							// not used.
							Log.d("FirebaseApple : ", "checkPending AccountLink : onSuccess : " + authResult);
							nativeAppleAccountLinkResult(true, "success" );
						}
					})
				.addOnFailureListener(
					new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Log.d("FirebaseApple : ", "checkPending AccountLink : onFailure : " + e);
							nativeAppleAccountLinkResult(false, e.toString() );
						}
					});
		}

	}
	
	/**
	 * reportAppleIdToken - Apple idToken 수신 처리
	 * @param token : Apple idToken
	 */	
	public void reportAppleIdToken(String token)
	{
		// On success the status code is empty. The failure paths call nativeAppleSignInResult
		// directly with an empty nonce and token.
		nativeAppleSignInResult( true, nonce, token, "" );
	}	
	
	/**
	 * signInWithApple - Apple 로 로그인 한다.
	 */	
	public void signInWithApple() 
	{
		// A new 32-character nonce replaces the stored one on every call, even when the call then
		// ends in a failure below.
		nonce = generateNonce(32);
		
		try 
		{
			// fails early if SHA-256 is unavailable
			sha256Hex(nonce);
		} 
		catch (NoSuchAlgorithmException e) 
		{
			nativeAppleSignInResult( false, "", "", e.toString() );
			return;
		}
		

		FirebaseAuth mAuth = FirebaseAuth.getInstance();
		Task<AuthResult> pending = mAuth.getPendingAuthResult();
		// If a previous flow is pending, its result is used and no new activity starts. The ID
		// token is read from the OAuthCredential in the AuthResult.
		if (pending != null) 
		{
			pending.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
			@Override
			public void onSuccess(AuthResult authResult) {
				Log.d("FirebaseApple : ", "checkPending:onSuccess:" + authResult);

				OAuthCredential oAuthCredential = (OAuthCredential)authResult.getCredential();
				String idToken = oAuthCredential.getIdToken();
				
				reportAppleIdToken(idToken);
			}
			})
			.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
				  Log.d("FirebaseApple : ", "checkPending:onFailure : " + e);
				  nativeAppleSignInResult( false, "", "", e.toString() );
				}
			});
			
		} 
		else 
		{
			Log.d("FirebaseApple : ", "pending: null");
			
			FirebaseUser user = mAuth.getCurrentUser();
			// Nothing is signed out in this method: needSignOut false only means an apple.com
			// session exists, which ends the call with a failure.
			boolean needSignOut = true;
			String user_signInProvider_str = "";
			
			// The flow continues when there is no user or the user signed in with another
			// provider, or when its token is still being refreshed or failed. Only a current apple.com
			// session stops it with a failure.
			if(user != null && user.getUid() != null && !user.getUid().isEmpty())
			{
				Task<GetTokenResult> mGetToken = user.getIdToken(false);
				if (mGetToken.isSuccessful())
				{
					user_signInProvider_str = mGetToken.getResult().getSignInProvider();
				}
				Log.d("FirebaseApple : ", "user.getSignInProvider Apple : " + user_signInProvider_str);
				
				if(user_signInProvider_str.equals("apple.com")) 
				{
					needSignOut = false;
				}
			}
			
			if(!needSignOut)
			{
				Log.e("FirebaseApple : ", "activitySignIn:onFailure : already logedin user");
				nativeAppleSignInResult( false, "", "", "activitySignIn:onFailure : already logedin user" );
				return;				
			}

			OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
			List<String> scopes =
					new ArrayList<String>() {
						{
							add("email");
							add("name");
						}
					};

			provider.setScopes(scopes);
			provider.addCustomParameter("locale", "ko"); // language Code
			
			// Starts the sign-in activity. Success reports the Apple ID token together with the
			// stored nonce; failure reports the exception text.
			mAuth.startActivityForSignInWithProvider(this.activity, provider.build())
				.addOnSuccessListener(
					new OnSuccessListener<AuthResult>() {
						@Override
						public void onSuccess(AuthResult authResult) {
							Log.d("FirebaseApple : ", "activitySignIn:onSuccess:" + authResult.getUser());
							
							OAuthCredential oAuthCredential = (OAuthCredential)authResult.getCredential();
							String idToken = oAuthCredential.getIdToken();
							reportAppleIdToken(idToken);
						}
					})
				.addOnFailureListener(
					new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Log.d("FirebaseApple : ", "activitySignIn:onFailure : " + e);
							nativeAppleSignInResult( false, "", "", e.toString() );
						}
					});

		}
	}
}
