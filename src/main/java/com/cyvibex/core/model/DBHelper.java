package com.cyvibex.core.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {
    private Dao dao;

    public DBHelper(Context context) {
        // This uses database name "data" at schema version 2. Raising the version triggers
        // onUpgrade.
        super(context, "data", null, 2);
    }

    public Dao getAppDao() throws SQLException {
        // Opening the writable database first makes sure onCreate or onUpgrade has run before the
        // DAO is used.
        getWritableDatabase();
        if (dao == null) {
            dao = getDao(App.class);
        }
        return dao;
    }

    @Override
    public void close() {
        super.close();
        // The cached DAO is dropped so that it is not reused after the connection closes.
        dao = null;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, App.class);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Migrate from the previous schema version, keeping the stored apps
            switch (oldVersion) {
                case 1:
                    // The DAO comes from getDao here, as onUpgrade can run inside getAppDao before
                    // its field is set.
                    getDao(App.class).executeRaw("ALTER TABLE `App` ADD COLUMN rgpd_confirmed BOOLEAN;");
                    return;
            }

            // Any other version: the table is dropped and then rebuilt by onCreate below, so
            // upgrading deletes every stored app.
            TableUtils.dropTable(connectionSource, App.class, true);

        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        onCreate(database, connectionSource);
    }
}
