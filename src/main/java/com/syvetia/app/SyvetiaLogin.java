/*
 * Runs a one-shot Google sign-in when the activity is created. onCreate builds a request for a
 * Google ID token and hands it to Credential Manager asynchronously. The callback then either
 * starts MainActivity with the token or shows a failure toast. The activity finishes in each
 * callback path.
 */
package com.syvetia.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * Signs the user in with Google and hands the ID token to MainActivity, which passes it to the page.
 */
public class SyvetiaLogin extends AppCompatActivity {

	private static final String TAG = "SyvetiaLogin";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With setFilterByAuthorizedAccounts(false), the account chooser can offer any Google
		// account on the device, not only accounts that signed in before. The server client id
		// names the web client the ID token is issued for.
		GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
				.setFilterByAuthorizedAccounts(false)
				.setServerClientId(getString(R.string.google_web_client_id))
				.build();
		GetCredentialRequest request = new GetCredentialRequest.Builder()
				.addCredentialOption(googleIdOption)
				.build();

		// Callbacks run through the main executor, so starting an activity or showing a toast from
		// them happens on the UI thread. The CancellationSignal is never cancelled here, so the
		// request ends only through onResult or onError.
		CredentialManager.create(this).getCredentialAsync(this, request, new CancellationSignal(), ContextCompat.getMainExecutor(this),
				new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
					@Override
					public void onResult(GetCredentialResponse response) {
						Credential credential = response.getCredential();
						// Only a Google ID token credential is unpacked. Any other credential type
						// is treated like an error and gets the same toast.
						if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
							Log.i(TAG, "google login success");
							Intent intent = new Intent(SyvetiaLogin.this, MainActivity.class);
							// The action and the googleToken extra mark this intent for
							// MainActivity as a login hand-over rather than an ordinary launch.
							intent.setAction("syvetia_google_login");
							intent.putExtra("googleToken", GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken());
							startActivity(intent);
						} else {
							Log.e(TAG, "unexpected credential type: " + credential.getType());
							Toast.makeText(SyvetiaLogin.this, R.string.google_login_failed, Toast.LENGTH_SHORT).show();
						}
						// Finishing after either branch takes this screen off the back stack, so
						// Back does not return to an empty login activity.
						finish();
					}

					@Override
					public void onError(GetCredentialException e) {
						Log.e(TAG, "google login failed: " + e);
						Toast.makeText(SyvetiaLogin.this, R.string.google_login_failed, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
	}
}
