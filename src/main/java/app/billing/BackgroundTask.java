/*
 * Runs one of three jobs, chosen by which constructor built it and recorded in kind. Kind 0 hands
 * a query request and a purchase task to a reporter. Kind 1 replays lifecycle callbacks up to the
 * level held by a ResultHolder. Kind 2 runs a ResultCallable and posts its result to a Handler
 * inside a ResultMessage. The three untyped slots hold different objects for each kind and are
 * cast back in run, so they must match kind before run is called.
 */
package app.billing;

import android.os.Bundle;
import android.os.Handler;

import billing.Reporter;
import billing.Result;
import in.wellefen.app.PurchaseTask;
import requests.QueryRequest;
import lifecycle.LifecycleCallbacks;
import java.util.Objects;
import tasks.ResultCallable;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run: 0 reports, 1 replays lifecycle steps, and any other value takes
     * the callable path.
     */
    public final int kind;
    public Object first;
    public Object second;
    public Object third;

    /**
     * The slots stay null here, yet run casts first to ResultCallable, second to Result and third
     * to Handler, so all three must be assigned before this task runs.
     */
    public BackgroundTask() {
        this.kind = 2;
    }

    public BackgroundTask(ResultHolder resultHolder, LifecycleCallbacks lifecycleCallbacks, String key) {
        this.kind = 1;
        this.first = lifecycleCallbacks;
        this.second = key;
        Objects.requireNonNull(resultHolder);
        this.third = resultHolder;
    }

    public BackgroundTask(Reporter reporter, QueryRequest queryRequest, PurchaseTask purchaseTask) {
        this.kind = 0;
        this.first = reporter;
        this.second = queryRequest;
        this.third = purchaseTask;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        if (kind == 0) {
            QueryRequest queryRequest = (QueryRequest) this.second;
            ((Reporter) this.first).report(queryRequest, (PurchaseTask) this.third);
        } else if (kind != 1) {
            Object result;
            try {
                // Any exception from the callable becomes a null result, so a ResultMessage is
                // still posted.
                result = ((ResultCallable) this.first).call();
            } catch (Exception unused) {
                result = null;
            }
            // Posting hands delivery to the handler's thread instead of the thread running this
            // task.
            ResultMessage resultMessage = new ResultMessage(18, (Result) this.second, result);
            ((Handler) this.third).post(resultMessage);
        } else {
            ResultHolder resultHolder = (ResultHolder) this.third;
            // Each step runs only once the holder's level reaches it. Level 1 gives onCreate only,
            // level 3 gives onCreate, onStart and onResume, and level 4 adds onStop. The level is
            // read again before each later step.
            if (resultHolder.level > 0) {
                Bundle bundle = (Bundle) resultHolder.bundle;
                String key = (String) this.second;
                // onCreate receives the nested bundle stored under key, or null when the holder
                // has no bundle.
                Bundle savedState = null;
                if (bundle != null) {
                    savedState = bundle.getBundle(key);
                }
                ((LifecycleCallbacks) this.first).onCreate(savedState);
            }
            if (((ResultHolder) this.third).level >= 2) {
                ((LifecycleCallbacks) this.first).onStart();
            }
            if (((ResultHolder) this.third).level >= 3) {
                ((LifecycleCallbacks) this.first).onResume();
            }
            if (((ResultHolder) this.third).level >= 4) {
                ((LifecycleCallbacks) this.first).onStop();
            }
        }
    }
}
