package app.client;

import android.content.Context;

import com.cyvibex.core.model.AppList;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import m2.a_2;
import o1.j_2;
import o1.k_2;
import res.Drawables;

public abstract class AppInitializer {
    private static Boolean initialized = false;

    /**
     * Runs once per process. initialized is set before the singletons are built, so an exception
     * after that point is not retried.
     */
    public static void init(Context ctx) {
        if (!initialized) {
            try {
                a_2.a(ctx);
                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLSv1.2");
                // Null arguments select the default key managers, trust managers and random
                // source.
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (k_2 | j_2 | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
            initialized = true;
            AppList.initInstance(ctx);
            // Must run before the CategoryManager line, because Category falls back to AppConfig
            // for its colours.
            AppConfig.init(ctx);
            CategoryManager.getOrCreate(ctx);
            ApiClient.getOrCreate(ctx);
            if (AppConfig.get().hasCustomCategories()) {
                CustomCategoryStore.getOrCreate();
                // Custom categories are loaded from the API only when the config enables them.
                ApiClient.getInstance().loadCategories(AppConfig.get().getUserId());
            }
            f5.e_2 config = new f5.e_2.b_2(ctx)
                    .u(new f5.c_2.b_2()
                            .C(Drawables.image_placeholder)
                            .B(Drawables.image_error)
                            .u(true)
                            .v(true)
                            .t())
                    .v(new a5.b_2(o5.e_2.a(ctx)))
                    .x(50 * 1024 * 1024)
                    .w(500)
                    .z(new e5.b_2(2 * 1024 * 1024))
                    .A(2 * 1024 * 1024)
                    .B(13)
                    .t();
            f5.d_2.g().h(config);
        }
    }

    public static void stopLocationUpdates(Context ctx) {
        VisibilityChecker.getInstance(ctx).stopUpdates();
    }
}
