package android.support.v4.app;

import android.util.Log;

/**
 * A JobIntentService whose taking and completing of work survives the SecurityException that
 * the job scheduler can throw when a job has already gone: the work then counts as done. It
 * lives in this package to reach JobIntentService's package-private work queue.
 */
public abstract class PPSafeJobIntentService extends JobIntentService {
    private static final String TAG = "PPSafeJobIntentService";

    @Override
    GenericWorkItem dequeueWork() {
        final GenericWorkItem item;
        try {
            item = super.dequeueWork();
        } catch (SecurityException e) {
            Log.w(TAG, "dequeueWork: " + e);
            return null;
        }
        if (item == null) {
            return null;
        }
        return new GenericWorkItem() {
            @Override
            public android.content.Intent getIntent() {
                return item.getIntent();
            }

            @Override
            public void complete() {
                try {
                    item.complete();
                } catch (SecurityException e) {
                    Log.w(TAG, "complete: " + e);
                }
            }
        };
    }
}
