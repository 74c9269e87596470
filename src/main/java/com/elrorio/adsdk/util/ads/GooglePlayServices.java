/*
 * Reads the advertising ID through reflection, so the SDK runs whether or not the Play services
 * ads library is on the classpath. isLinked probes for the client class, ensureLinked turns its
 * absence into a RuntimeException, and getInfo calls the static getAdvertisingIdInfo and the Info
 * getters, wrapping the values in AdInfo or returning null.
 */
package com.elrorio.adsdk.util.ads;

import android.content.Context;

import java.lang.reflect.Method;

public class GooglePlayServices {
    private final Context context;

    public GooglePlayServices(Context context) {

        // Keeps only the application context, so an Activity passed in is not held by this object.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    protected Class getClazz(String className) {
        Class clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            clazz = null;
        }
        return clazz;
    }

    public boolean isLinked() {
        Class<?> classAdvertisingIdClient = getClazz("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        return classAdvertisingIdClient != null;
    }

    public void ensureLinked() throws RuntimeException {
        if (!isLinked()) {
            throw new RuntimeException("Ensure you have linked google play services lib to your project");
        }
    }

    private void logWarning() {
        D.w("GooglePlayServices", "Please add google play services library to your project"
        );
    }

    public AdInfo getInfo() {
        Class<?> infoClass;
        Class<?> clientClass;
        try {
            infoClass = getClazz("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            clientClass = getClazz("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            // If either class is missing, clientClass or infoClass is null and a reflective call
            // throws; the Throwable catch turns that, like any reflection failure, into a warning
            // and a null return.
            Method m = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object ad = m.invoke(null, context);

            Method getId = infoClass.getMethod("getId");
            String id = (String) getId.invoke(ad);


            Method isLimitAdTrackingEnabled = infoClass.getMethod("isLimitAdTrackingEnabled");
            Boolean limitEnabled = (Boolean) isLimitAdTrackingEnabled.invoke(ad);
            if (id != null && limitEnabled != null) {
                return new AdInfo(id, limitEnabled);
            }
        } catch (Throwable e) {
            D.d("GooglePlayServices", Log.getStackTraceString(e));
            logWarning();
        }
        return null;
    }

}
