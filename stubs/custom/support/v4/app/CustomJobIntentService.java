package custom.support.v4.app;

import androidx.core.app.JobIntentService;

/**
 * Stands in for the project's private copy of androidx.core's JobIntentService (package
 * custom.support.v4.app), which is not served. The served androidx.core JobIntentService does the
 * same work: enqueueWork(context, class, jobId, intent) queues the intent, and onHandleWork(intent)
 * runs for it on a background thread.
 */
public abstract class CustomJobIntentService extends JobIntentService {
}
