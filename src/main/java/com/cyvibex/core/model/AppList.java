/*
 * Wraps the ORMLite DAO for App rows behind a process-wide singleton, which initInstance must
 * create before getInstance returns anything but null. Writes go through saveAppInfo and
 * clearRecent, and both end in a local broadcast of LIST_UPDATE_NOTIFICATION: saveAppInfo only
 * after a successful write, clearRecent in every case. Reads return the favorite and recent lists
 * ordered by the timestamps App stamps. SQL failures on reads become empty lists or null rather
 * than exceptions.
 */
package com.cyvibex.core.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a facade of ormLite functionality, providing an abstracted
 * data access interface. It is implemented as a singleton.
 */
public class AppList {
    /**
     * The extra App.APPINFO_INTENT_PUBLIC_ID_KEY is present only when a single app was saved.
     */
    public static final String LIST_UPDATE_NOTIFICATION = "LIST_UPDATE_NOTIFICATION";

    private static AppList sInstance;

    private Dao<App, String> mDao;

    private Context mContext;

    public static AppList getInstance() {
        return sInstance;
    }

    public static void initInstance(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (sInstance == null) sInstance = new AppList(context);
    }

    private AppList(Context context) {
        mContext = context;

        DBHelper helper = OpenHelperManager.getHelper(mContext, DBHelper.class);

        try {
            mDao = helper.getAppDao();
            // With the object cache on, ORMLite returns the same App instance for a given id
            // across queries.
            mDao.setObjectCache(true);
        } catch (Exception e) {
        }
    }

    private void sendNotification(App appInfo) {
        Intent information = new Intent(LIST_UPDATE_NOTIFICATION);
        if (appInfo != null) information.putExtra(App.APPINFO_INTENT_PUBLIC_ID_KEY, appInfo.getPublicId());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(information);
    }

    public void clearRecent() {
        try {
            UpdateBuilder<App, String> updateBuilder = mDao.updateBuilder();
            // Clears the recent flag on every row at once and leaves positions unchanged; the
            // notification below is sent even if the update failed.
            updateBuilder.updateColumnValue(App.RECENT, false);
            updateBuilder.update();
        } catch (Exception e) {
        }

        sendNotification(null);
    }

    /**
     * If there is an existing record with the specified id,
     * this function updates it. Otherwise one is created.
     *
     * @param appInfo The record to be saved or updated.
     */
    public void saveAppInfo(App appInfo) {
        try {
            if (appInfo != null) {
                // Inserts or updates by public id; a null app or an SQL failure sends no
                // notification.
                mDao.createOrUpdate(appInfo);
                sendNotification(appInfo);
            }
        } catch (SQLException ignored) {
        }
    }


    /**
     * Returns all the applications from overall list
     */
    public List<App> getAll() {
        try {
            return mDao.queryForAll();
        } catch (SQLException e) {
            return new ArrayList<App>();
        }
    }

    public App getApp(String publicId) {
        // Only one leading "@" or "-" is stripped, so "@abc" and "-abc" both look up "abc"; null
        // comes back when no row has that id.
        if (publicId.startsWith("@") || publicId.startsWith("-")) {
            publicId = publicId.substring(1);
        }

        try {
            return mDao.queryForId(publicId);
        } catch (Exception e) {
            return null;
        }
    }

    public List<App> getFavorites() {
        try {
            QueryBuilder<App, String> queryBuilder = mDao.queryBuilder();
            queryBuilder.setWhere(queryBuilder.where().eq(App.FAVORITE, true));
            // Descending order puts the most recently stamped app first; getRecent orders the same
            // way.
            queryBuilder.orderBy(App.FAVORITE_POSITION, false);
            return mDao.query(queryBuilder.prepare());
        } catch (Exception e) {
            return new ArrayList<App>();
        }
    }

    public List<App> getRecent() {
        try {
            QueryBuilder<App, String> queryBuilder = mDao.queryBuilder();
            queryBuilder.setWhere(queryBuilder.where().eq(App.RECENT, true));
            queryBuilder.orderBy(App.RECENT_POSITION, false);
            return mDao.query(queryBuilder.prepare());
        } catch (Exception e) {
            return new ArrayList<App>();
        }
    }
}
