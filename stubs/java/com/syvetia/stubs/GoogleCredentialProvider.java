/*
 * Answers Credential Manager calls from static state: a get that includes a Google ID option
 * returns the token set by setAccount, any other get fails with no credential, creates are refused
 * and clears report success.
 */
package com.syvetia.stubs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/**
 * Stand-in for Google's credential provider, which is a sign-in service and is not rebuilt here.
 * It offers no Google account until a run or test gives it one with setAccount; without one it
 * answers as a provider with no credential does.
 */
public class GoogleCredentialProvider implements CredentialProvider {

    private static String accountId = null;
    private static String accountIdToken = null;

    public static void setAccount(String id, String idToken) {
        accountId = id;
        accountIdToken = idToken;
    }

    public GoogleCredentialProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true here, whereas the Play services provider reports availability only when
        // Google Play services is usable on the device.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetGoogleIdOption && accountIdToken != null) {
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(accountId)
                        .setIdToken(accountIdToken)
                        .build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("no Google account on this device")));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("this stand-in only signs in")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    /** Declares the provider in the manifest, as provider libraries do. */
    public static class Holder extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
