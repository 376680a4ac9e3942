/*
 * Stand-in for the host app's service com.allcitygo.jilintong/.TkballService, which the plug-in
 * binds through the AIDL interface CardService to hand it the order result. It records and prints
 * what it is sent.
 */
package com.sydatro.plug.stub.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.sydatro.plug.CardService;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

public class HostCardService extends CardService.Stub {
    public static final ComponentName COMPONENT =
            new ComponentName("com.allcitygo.jilintong", "com.allcitygo.jilintong.TkballService");

    public final List<String> received = new ArrayList<>();

    /** Makes the plug-in's bindService for the host's component reach a new instance. */
    public static HostCardService install(Application application) {
        HostCardService service = new HostCardService();
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(COMPONENT), COMPONENT, service);
        return service;
    }

    @Override
    public void sendData(String data) {
        received.add(data);
        System.out.println("host received: " + data);
    }
}
