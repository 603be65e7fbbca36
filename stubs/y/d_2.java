/*
 * Stand-in for the Credential Manager library's credential provider (obfuscated y.d_2).
 */
package y;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public interface d_2 {
    boolean isAvailableOnDevice();

    void onGetCredential(Context context, i_2 request, CancellationSignal cancel, Executor executor,
            c_2<j_2, z.b> callback);
}
