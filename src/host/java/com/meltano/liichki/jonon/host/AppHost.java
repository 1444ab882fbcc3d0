package com.meltano.liichki.jonon.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's host under Robolectric: it starts the launcher activity as a tap on the app's icon
 * would, hands startService, stopService and bindService calls to real instances of the app's own
 * services (Robolectric alone only records them), gives the device mounted external storage, a
 * phone radio and a media store, and runs the loopers, IntentService workers and AsyncTasks until
 * the app is idle.
 * Media info for the MediaPlayer and MediaMetadataRetriever shadows comes from DeviceMedia.
 */
public final class AppHost
{
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static final List<Intent.FilterComparison> pendingBinds = new ArrayList<>();
    /** The device's media store, set by prepareDevice. */
    public static DeviceMediaStore mediaStore;

    private AppHost()
    {
    }

    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Prepares the device, then starts the launcher activity and runs until the app is idle.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start() throws Exception
    {
        prepareDevice();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<T> activity = (Class<T>) Class.forName(launch.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activity, launch).setup();
        idle();
        return controller;
    }

    /**
     * Mounted external storage, a GSM radio and a media store, as a phone has.
     */
    public static void prepareDevice()
    {
        services.clear();
        lastStartIds.clear();
        pendingBinds.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        mediaStore = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
    }

    /**
     * bindService reaches the real service: created on the first bind, its onBind binder handed to
     * the connection. Robolectric also lists a bind among the started services; the host skips it.
     */
    @Implements(Instrumentation.class)
    public static class Binding extends ShadowInstrumentation
    {
        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent)
        {
            try
            {
                ServiceController<? extends Service> controller = controller(intent.getComponent());
                pendingBinds.add(new Intent.FilterComparison(intent));
                return new ServiceConnectionDataWrapper(intent.getComponent(), controller.get().onBind(intent));
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Can't bind " + intent, e);
            }
        }
    }

    /**
     * showDialog prepares a managed dialog on every show, as Android does: Robolectric's own
     * prepares it only when it creates it, so a dialog shown again kept its old content.
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity
    {
        @RealObject
        private Activity activity;

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            Dialog dialog = getDialogById(id);
            if (dialog != null)
                ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                        ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            return super.showDialog(id, args);
        }
    }

    /**
     * The running instance of a service, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type)
    {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Runs until nothing is left to do now: the main looper's due messages, started and stopped
     * services, IntentService workers and AsyncTasks. Delayed messages stay for their time.
     */
    public static void idle() throws Exception
    {
        for (int quiet = 0; quiet < 3; )
        {
            boolean busy = dispatchServices();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= waitForWorkers();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static ServiceController<? extends Service> controller(ComponentName name) throws Exception
    {
        ServiceController<? extends Service> controller = services.get(name.getClassName());
        if (controller == null)
        {
            Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
            controller = Robolectric.buildService(type, new Intent().setComponent(name)).create();
            services.put(name.getClassName(), controller);
        }
        return controller;
    }

    /**
     * Hands the services started or stopped since the last call to their instances, without
     * waiting for their work.
     */
    public static boolean dispatchServices() throws Exception
    {
        boolean busy = false;
        ShadowApplication shadow = shadowOf(app());
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; busy = true)
        {
            if (pendingBinds.remove(new Intent.FilterComparison(intent)))
                continue;
            ServiceController<? extends Service> controller = controller(intent.getComponent());
            int startId = lastStartIds.merge(intent.getComponent().getClassName(), 1, Integer::sum);
            controller.withIntent(intent).startCommand(0, startId);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; busy = true)
            destroy(intent.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet()))
        {
            Service service = services.get(name).get();
            // An IntentService stops itself with the id of the last start it handled.
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == lastStartIds.getOrDefault(name, 0))
            {
                destroy(name);
                busy = true;
            }
        }
        return busy;
    }

    private static void destroy(String name)
    {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null)
            controller.destroy();
    }

    private static boolean waitForWorkers() throws Exception
    {
        boolean busy = false;
        Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values()))
        {
            if (controller.get() instanceof IntentService)
            {
                Looper looper = (Looper) looperField.get(controller.get());
                if (looper != null && !shadowOf(looper).isIdle())
                {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The pool looks idle while a task it was just handed waits for its thread to start, so
        // the serial executor's active task, set until that task has run, is checked as well.
        Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
        active.setAccessible(true);
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || serialTaskActive(active))
        {
            Thread.sleep(10);
            busy = true;
        }
        return busy;
    }

    private static boolean serialTaskActive(Field active) throws IllegalAccessException
    {
        synchronized (AsyncTask.SERIAL_EXECUTOR)
        {
            return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
        }
    }
}
