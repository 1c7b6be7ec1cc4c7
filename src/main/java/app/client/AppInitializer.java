/*
 * Runs one-time application startup in order. First it updates the security provider through
 * Google Play services. It then loads AppList and AppConfig and copies the configured catalogue
 * and reports URLs into the API classes. Next it creates the category singletons and configures
 * the global ImageLoader. AppConfig.init must come before the URL assignments and the
 * hasCustomCategories check, because they read AppConfig.get().
 */
package app.client;

import android.content.Context;

import com.cyvibex.core.model.AppList;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import app.incidence.IncidenceApi;

import com.cyvibex.adhoc.enfermeriablog.R;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

public abstract class AppInitializer {
    /**
     * Set even when the provider step fails, so a failed install is not retried on a later call.
     */
    private static Boolean initialized = false;

    public static void init(Context ctx) {
        if (!initialized) {
            try {
                // Provider and TLS failures, including missing Play services, are only printed and
                // startup continues; the TLSv1.2 context built here is not kept.
                ProviderInstaller.installIfNeeded(ctx);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
            initialized = true;
            AppList.initInstance(ctx);
            AppConfig.init(ctx);
            CyvibexApi.baseUrl = AppConfig.get().getCatalogueUrl();
            // The API path is appended directly, so catalogueUrl must end with a slash, as its
            // default does.
            CyvibexApi.apiUrl = CyvibexApi.baseUrl + "api/v1/";
            IncidenceApi.apiUrl = AppConfig.get().getReportsUrl();
            CategoryManager.getOrCreate(ctx);
            CyvibexApi.getOrCreate(ctx);
            // The store is created before loadCategories is requested with the configured userId.
            if (AppConfig.get().hasCustomCategories()) {
                CustomCategoryStore.getOrCreate();
                CyvibexApi.getInstance().loadCategories(AppConfig.get().getUserId());
            }
            // By default, images are cached in memory and on disk and show placeholder and error
            // drawables; the disk cache sits in the app's cache directory.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.image_placeholder)
                            .showImageOnFail(R.drawable.image_error)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build())
                    .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(ctx)))
                    .diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(500)
                    .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                    .memoryCacheSize(2 * 1024 * 1024)
                    .memoryCacheSizePercentage(13)
                    .build();
            ImageLoader.getInstance().init(config);
        }
    }

    /**
     * getInstance with a non-null Context starts polling when no timer exists, so this call may
     * first create a timer and then cancel it.
     */
    public static void stopLocationUpdates(Context ctx) {
        VisibilityChecker.getInstance(ctx).stopUpdates();
    }
}
