package support;

import android.content.Context;

import app.client.AppInitializer;
import app.client.CyvibexApi;
import app.incidence.IncidenceApi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.CatalogueServer;
import stubserver.ReportsServer;

/**
 * Starts the catalogue and reports stand-in servers on free ports of this machine (once per test JVM)
 * and points the app's server settings at them, as config.properties does for a run.
 */
public final class StandIns {
    public static CatalogueServer catalogue;
    public static ReportsServer reports;

    private StandIns() {
    }

    public static synchronized void start() throws IOException {
        if (catalogue == null) {
            catalogue = CatalogueServer.start(0);
            reports = ReportsServer.start(0);
        }
        Context context = RuntimeEnvironment.getApplication();
        AppInitializer.init(context);
        CyvibexApi.baseUrl = "http://127.0.0.1:" + catalogue.port() + "/";
        CyvibexApi.apiUrl = CyvibexApi.baseUrl + "api/v1/";
        IncidenceApi.apiUrl = "http://127.0.0.1:" + reports.port() + "/api/v1/";
    }

    /** Runs the main looper (and the clock) until the condition holds, failing after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not reached in 15 s");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
