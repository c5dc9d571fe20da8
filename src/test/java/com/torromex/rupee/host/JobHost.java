package com.torromex.rupee.host;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The part of the Android host that Robolectric leaves out: it records a JobScheduler enqueue but runs
 * no job. This shadow hands each enqueued work item, in order, to its JobIntentService's onHandleWork,
 * later on the main looper, as the system runs it after the call returns. One service instance per
 * class and application. Registered in robolectric.properties, so the tests and the start command share it.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final Deque<Object[]> work = new ArrayDeque<>();
    private static final Map<String, Service> services = new HashMap<>();
    private static Application servicesApplication;
    private static boolean busy;

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(new Object[]{job.getService().getClassName(), item.getIntent()});
        }
        new Handler(Looper.getMainLooper()).post(JobHost::drain);
        return JobScheduler.RESULT_SUCCESS;
    }

    private static void drain() {
        // creating a service idles the main looper, which may call this again: the outer call goes on
        if (busy) return;
        busy = true;
        try {
            while (true) {
                Object[] next;
                synchronized (work) {
                    next = work.poll();
                }
                if (next == null) return;
                handle((String) next[0], (Intent) next[1]);
            }
        } finally {
            busy = false;
        }
    }

    private static void handle(String serviceClass, Intent intent) {
        try {
            if (servicesApplication != RuntimeEnvironment.getApplication()) {
                services.clear();
                servicesApplication = RuntimeEnvironment.getApplication();
            }
            Service service = services.get(serviceClass);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(serviceClass).asSubclass(Service.class)).create().get();
                services.put(serviceClass, service);
            }
            Method onHandleWork = findOnHandleWork(service.getClass());
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, intent);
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
