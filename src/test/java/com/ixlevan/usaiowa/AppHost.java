package com.ixlevan.usaiowa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android host for the tests: binds the app's services, and hands every intent the app
 * starts a service with to that service (an IntentService's work runs at once, on the test's thread).
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();

    /** The item with the given title in the context menu that a long press on row builds. */
    static MenuItem contextItem(Context context, View row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(context);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (context.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no item " + context.getString(title));
    }

    /** Creates the service and lets the app bind it. */
    <T extends Service> T bind(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /** Runs the started services and the main looper until neither has work left. */
    void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    private void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, service);
        }
        if (service instanceof IntentService) {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }
}
