package com.torromex.rupee.host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;

/**
 * The part of the Android host that Robolectric leaves out: it records a JobScheduler enqueue but runs
 * no job. This shadow hands each enqueued work item to its JobIntentService's onHandleWork, later on the
 * main looper, as the system would run it after the call returns. Registered in robolectric.properties,
 * so the tests and the start command share it.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        final String serviceClass = job.getService().getClassName();
        final Intent intent = work.getIntent();
        new Handler(Looper.getMainLooper()).post(() -> run(serviceClass, intent));
        return JobScheduler.RESULT_SUCCESS;
    }

    private static void run(String serviceClass, Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(serviceClass).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().get();
            Method onHandleWork = findOnHandleWork(type);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, intent);
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("job " + serviceClass + " failed", e);
        }
    }

    private static Method findOnHandleWork(Class<?> type) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onHandleWork", Intent.class);
            } catch (NoSuchMethodException ignored) {
                // look in the super class
            }
        }
        throw new NoSuchMethodException(type.getName() + ".onHandleWork(Intent)");
    }
}
