/*
 * Process-wide static helpers for the sig-cap code: a lazily built Volley request queue, app and
 * OS version lookups, a few string, list and pixel helpers, and a Gson exclusion strategy for
 * saving contacts. The queue's URL rewriter reads the sigcap.server system property on every
 * request, not once when the queue is built. Setting or clearing the property at run time
 * therefore redirects later requests through the same queue. Everything here uses only the
 * application singleton, so any thread or component can call it.
 */
package com.elrito.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.elrito.bean.CBContactBean;
import com.elrito.bean.CBContactJobBean;
import com.fenbetec.CommonUtils;
import com.fenbetec.ScanBizCardApplication;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers of the sig-cap part. Nothing here needs an Activity: the request queue, the
 * version and the package info all come from the application context.
 */
public class CBUtil {

    /**
     * Java system property naming the server that every request goes to instead of the host in
     * its URL, for example "http://127.0.0.1:8080" for the stand-in server of stubs/server.
     */
    public static final String SERVER_PROPERTY = "sigcap.server";

    /**
     * Read and written only inside the synchronized getRequestQueue, so two threads making their
     * first call at once still end up sharing a single queue.
     */
    private static RequestQueue requestQueue;

    /**
     * One queue for the whole process, created on first use. While the sigcap.server property is
     * set, every request goes to that server, keeping the path and query of its URL; otherwise
     * URLs go out as written.
     */
    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The application context outlives every Activity, so the long-lived queue holds no
            // reference to a screen.
            Context context = ScanBizCardApplication.getInstance().getApplicationContext();
            HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    // Read per request, so a request sent after the property is cleared goes to
                    // the host written in its URL.
                    String server = System.getProperty(SERVER_PROPERTY);
                    return CommonUtils.isEmpty(server) ? originalUrl : rewriteToServer(originalUrl, server);
                }
            });
            requestQueue = Volley.newRequestQueue(context, stack);
        }
        return requestQueue;
    }

    /**
     * Replaces the scheme and host (and port) of url with server, keeping the path and query.
     * Example: "https://svc.sigcap.example/v1_6/geoip" with "http://127.0.0.1:8080" gives
     * "http://127.0.0.1:8080/v1_6/geoip".
     */
    static String rewriteToServer(String url, String server) {
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    /**
     * The versionName of the app's manifest, or "" when it cannot be read.
     */
    public static String getVersion() {
        try {
            ScanBizCardApplication app = ScanBizCardApplication.getInstance();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // versionName may be absent from the manifest, so null is mapped to "" to match the
            // failure result.
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The text after the last '@', or the whole string when it has none. Example:
     * "ann@example.com" gives "example.com".
     */
    public static String getDomainFromEmail(String email) {
        return email.substring(email.lastIndexOf('@') + 1);
    }

    /**
     * Index of the first job whose value is marked primary, or -1 when none is (or the list is
     * null). Jobs with a null value are passed over.
     */
    public static int getPrimaryJobIndex(List<CBContactJobBean> jobs) {
        if (jobs == null) {
            return -1;
        }
        for (int i = 0; i < jobs.size(); i++) {
            CBContactJobBean job = jobs.get(i);
            // The first primary job wins. For [non-primary, null, primary] the result is 2.
            if (job != null && job.value != null && job.value.isPrimary) {
                return i;
            }
        }
        return -1;
    }

    /**
     * dp times the screen density, rounded. Example: 12 dp at density 2.0 gives 24.
     */
    public static int convertDpToPixels(int dp, Context context) {
        // Math.round on a float gives an int and rounds halves up. 3 dp at density 1.5 is 4.5 and
        // gives 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Leaves out of a saved contact only the CBContactBean fields that live on the client and that
     * the service does not take. Everything else goes out, including syncStagingId, which names the
     * staged contact being saved, and blocked entries, which are saved as they are.
     */
    public static class ContactSaverExclusionStrategy implements ExclusionStrategy {

        /**
         * Matched against Java field names as Gson sees them, not against any serialized names.
         */
        private static final Set<String> CLIENT_FIELDS = new HashSet<String>(Arrays.asList(
                "userId", "isFromContactAndNotStored", "myContactId", "externalSourceInfo",
                "externalSourceInfoList", "isEmailScanContact"));

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Only fields declared on CBContactBean itself are left out. A field with one of these
            // names in any other class, such as a nested bean or a subclass, is still serialized.
            return f.getDeclaringClass() == CBContactBean.class && CLIENT_FIELDS.contains(f.getName());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // No whole type is ever skipped, so nested beans are serialized field by field.
            return false;
        }
    }
}
