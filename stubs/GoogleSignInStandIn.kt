// Stand-in for Google's sign-in service (the credential provider of Google Play services), which
// can't run here. Tests register it as this package's credential provider; it signs in [account]
// with an unsigned JWT-shaped ID token whose payload names that account, which stubs/api_server.py
// reads.
package br.com.pelbeno

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val signedIn = account
        if (signedIn == null || request.credentialOptions.none { it is GetGoogleIdOption }) {
            return executor.execute { callback.onError(NoCredentialException("Nenhuma conta Google no aparelho.")) }
        }
        // The token is unsigned (alg none, empty third part) and has no aud claim, so the server
        // client ID set by the request is ignored; Google's real ID tokens are signed JWTs whose
        // audience is that client ID.
        val encode = { json: JSONObject -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray()) }
        val idToken = encode(JSONObject().put("alg", "none")) + "." +
            encode(JSONObject().put("email", signedIn.first).put("name", signedIn.second)) + "."
        val data = Bundle().apply {
            putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", signedIn.first)
            putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", idToken)
        }
        val credential = CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** The Google account (e-mail to name) on this device; none until a test adds one. */
        var account: Pair<String, String>? = null
    }
}
