/*
 * Stand-in for the credential provider the Credential Manager library reaches through the platform
 * (obfuscated y.f_2). It is available when the device has a credential provider service; this
 * stand-in reads no credentials from such a service, so a request ends in "no credential".
 */
package y;

import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.service.credentials.CredentialProviderService;

import java.util.concurrent.Executor;

public final class f_2 implements d_2 {
    private final Context context;

    public f_2(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return !context.getPackageManager()
                .queryIntentServices(new Intent(CredentialProviderService.SERVICE_INTERFACE), 0).isEmpty();
    }

    @Override
    public void onGetCredential(Context context, i_2 request, CancellationSignal cancel, Executor executor,
            c_2<j_2, z.b> callback) {
        executor.execute(() -> callback.onError(new z.d_2("No credential available")));
    }
}
