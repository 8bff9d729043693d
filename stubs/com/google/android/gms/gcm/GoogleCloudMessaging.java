// Stand-in for Google Play services' GoogleCloudMessaging: only the INSTANCE_ID_SCOPE constant.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
