/*
 * Stand-in for Google Play services' credential provider, the class androidx.credentials loads for
 * Play services (named by the CredentialProviderMetadataHolder entry in the manifest). Play services
 * and Google sign-in can't be had here and are not rebuilt: this answers a credential request from
 * the phone's Google accounts (AccountManager, type com.google). No account → NoCredentialException;
 * otherwise a GoogleIdTokenCredential for the first account: its id is the e-mail and its ID token
 * is an unsigned token whose payload holds a numeric "sub" (derived from the e-mail) and the e-mail.
 * Saving or clearing credentials is not offered.
 */
package androidx.credentials.playservices

import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = AccountManager.get(this.context).getAccountsByType("com.google").firstOrNull()
        executor.execute {
            if (account == null) callback.onError(NoCredentialException("Không có tài khoản Google trên máy"))
            else callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder()
                .setId(account.name).setIdToken(idToken(account.name)).build()))
        }
    }

    /** Token không ký: phần đầu và phần payload, phần chữ ký để trống. */
    private fun idToken(email: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val sub = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.toByteArray()))
            .mod(BigInteger.TEN.pow(20)).add(BigInteger.TEN.pow(20)).toString()
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("sub", sub).put("email", email)
            .put("email_verified", true).put("iat", now).put("exp", now + 3600)
        return enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            enc.encodeToString(payload.toString().toByteArray()) + "."
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialProviderConfigurationException("Không hỗ trợ")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
