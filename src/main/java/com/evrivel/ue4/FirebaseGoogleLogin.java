/*
 * Drives two Google Sign-In flows from the host activity and reports their results to native code.
 * The standard sign-in yields an ID token, and the games sign-in yields a server auth code. Each
 * entry point checks the current Firebase user's sign-in provider to decide whether to sign the
 * Google client out first. It then launches the sign-in intent with request code 10000 (standard)
 * or 10001 (games). onActivityResult routes results by those codes to the matching native
 * callback, so results arrive only when the host passes its activity results here. The
 * signOutRequested flag makes the next signInWithGoogle skip the provider check.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fg.ssaos.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

class FirebaseGoogleLogin
{
	private Activity activity;
	/**
	 * Set by requestSignOut and cleared by the next signInWithGoogle. Being public, other code can
	 * also read or change it. The games flow never reads it.
	 */
	public boolean signOutRequested = false;
	
	/**
	 * FirebaseGoogleLogin - constructor
	 * @param activity : activity
	 */	
	public FirebaseGoogleLogin(Activity activity)
	{
		this.activity = activity;
		this.signOutRequested = false;
	}	

	
	/**
	 * The first method receives the ID token from the 10000 flow, and the second the server auth
	 * code from the 10001 flow; both get an empty string on failure.
	 */
	public native void nativeGoogleSignInResult(boolean success, String idToken);  
	public native void nativeGoogleGameSignInResult(boolean success, String serverAuthCode);  
	
	/**
	 * checkTokenThenStartGamesSignIn - 토근 유무에 따라 구글 앱 게임스 로그인 처리
	 */		
	public void checkTokenThenStartGamesSignIn()
	{
		FirebaseAuth mAuth = FirebaseAuth.getInstance();
		FirebaseUser user = mAuth.getCurrentUser();
		// With no user or an empty uid, the games sign-in starts at once with sign-out.
		if(user != null && user.getUid() != null && !user.getUid().isEmpty())
		{
			Task<GetTokenResult> mGetToken = user.getIdToken(false);
			// getIdToken(false) may need a refresh, so the decision waits for the task to complete
			// instead of reading it at once.
			mGetToken.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
			
					@Override
					public void onComplete(Task<GetTokenResult> task) 
					{
						boolean needSignOut = false;
			
						if (task.isSuccessful()) 
						{
							Log.d("FirebaseGoogle", "Token found from thread1 after expiry");
										
							String user_signInProvider_str = task.getResult().getSignInProvider();
							Log.d("FirebaseGoogle", "task.getResult().getSignInProvider : " + user_signInProvider_str);
										
							// Example: provider google.com leaves the Google client signed in,
							// while apple.com, password or any other provider signs it out before
							// launching.
							if(user_signInProvider_str.equals("google.com")) 
							{
								needSignOut = false;
							}
							else
							{
								needSignOut = true;
							}
						} 
						else 
						{
							// the failure listener starts the sign-in
							return;
						}
						startGamesSignIn(needSignOut);
					}
				})
			.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception ex) {
						Log.d("FirebaseGoogle", "Token failed from main thread single " + ex.toString());
						// A token failure is treated like a non-Google session.
						startGamesSignIn(true);
					}
				});			
		}
		else
		{
			Log.d("FirebaseGoogle", "doGoogleSignIn not exist FirebaseUser");
			startGamesSignIn(true);
		}	
	}
	
	/**
	 * onActivityResult - 액티비티 결과 및 결과 callback (Google)
	 * @param requestCode : 요청코드
	 * @param resultCode : 결과 코드
	 * @param intent : 결과 인텐트
	 */		
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// Other request codes are ignored, and resultCode is never read; success or failure comes
		// only from the intent.
		if (requestCode == 10000) 
		{
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

			try 
			{
				// getResult throws ApiException when the sign-in failed. Native code then gets
				// false with an empty string, and the status code is only logged.
				GoogleSignInAccount account = task.getResult(ApiException.class);
				nativeGoogleSignInResult(true, account.getIdToken());
			} 
			catch (ApiException e) 
			{
				nativeGoogleSignInResult(false, "");
				Log.d("FirebaseGoogle", "GoogleSignIn Fail:" + e.getStatusCode() );
			}
		} 
		else if (requestCode == 10001) 
		{
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

			try 
			{
				GoogleSignInAccount account = task.getResult(ApiException.class);
				nativeGoogleGameSignInResult(true, account.getServerAuthCode());
			} 
			catch (ApiException e) 
			{
				nativeGoogleGameSignInResult(false, "");
				Log.d("FirebaseGoogle", "GoogleSignIn Fail:" + e.getStatusCode() );
			}
		} 
	}	

	/**
	 * startGamesSignIn - Google 로그인 가입
	 * @param needSignOut : true 이면 로그아웃 처리후 로그인
	 */		
	public void startGamesSignIn(boolean needSignOut)
	{ 
		// DEFAULT_GAMES_SIGN_IN is used, plus a server auth code request for the web client id in
		// R.string.default_web_client_id; onActivityResult later hands that code to native code.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
			.requestServerAuthCode(activity.getString(R.string.default_web_client_id))
			.build();
		
		GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

		if(needSignOut)
		{
			// The returned signOut task is not awaited; the sign-in intent is requested right
			// after.
			mGoogleSignInClient.signOut();
		}
		
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		activity.startActivityForResult(signInIntent, 10001); // on sigin => requestCode=10001
	}
	
	/**
	 * signInWithGoogle - Google 로그인 가입
	 */		
	public void signInWithGoogle() 
	{
		// After requestSignOut, the next call skips the Firebase provider check and starts sign-in
		// without signing the Google client out. It then clears the flag, so only one call is
		// affected.
		if(this.signOutRequested)
		{
			this.signOutRequested = false;
			startGoogleSignIn(false);
		}
		else
		{
			FirebaseAuth mAuth = FirebaseAuth.getInstance();
			FirebaseUser user = mAuth.getCurrentUser();
			
			if(user != null && user.getUid() != null && !user.getUid().isEmpty())
			{
				// As in the games flow, the check waits for the token task. Only a google.com
				// provider keeps the Google client signed in.
				Task<GetTokenResult> mGetToken = user.getIdToken(false);
				mGetToken.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
			
						@Override
						public void onComplete(Task<GetTokenResult> task) 
						{
							boolean needSignOut = false;
				
							if (task.isSuccessful()) 
							{
								Log.d("FirebaseGoogle", "Token found from thread1 after expiry");
											
								String user_signInProvider_str = task.getResult().getSignInProvider();
								Log.d("FirebaseGoogle", "task.getResult().getSignInProvider : " + user_signInProvider_str);
											
								if(user_signInProvider_str.equals("google.com")) 
								{
									needSignOut = false;
								}
								else
								{
									needSignOut = true;
								}
							} 
							else 
							{
								// the failure listener starts the sign-in
								return;
							}
							startGoogleSignIn(needSignOut);
						}
					})
				.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception ex) {
							Log.d("FirebaseGoogle", "Token failed from main thread single " + ex.toString());
							// A token failure starts the sign-in with sign-out, as for a
							// non-Google session.
							startGoogleSignIn(true);
						}
					});			
			}
			else
			{
				Log.d("FirebaseGoogle", "doGoogleSignIn not exist FirebaseUser");
				startGoogleSignIn(true);
			}		
		}
	}

	/**
	 * startGoogleSignIn - Google 로그인 가입
	 * @param needSignOut : true 이면 로그아웃 처리후 로그인
	 */		
	public void startGoogleSignIn(boolean needSignOut)
	{
		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestIdToken(activity.getString(R.string.default_web_client_id))
			.requestEmail()
			.build();

		// Build a GoogleSignInClient with the options specified by gso.
		GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

		if(needSignOut)
		{
			mGoogleSignInClient.signOut();
		}
		
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		activity.startActivityForResult(signInIntent, 10000); // on sigin => requestCode=10000
	}

	public void requestSignOut()
	{
		// Only records the request; nothing is signed out here.
		this.signOutRequested = true;
	}

}
