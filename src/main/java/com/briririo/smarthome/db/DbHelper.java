/*
 * Keeps one greenDAO session over the app's SQLite file and hands out thin wrappers around its
 * DAOs. getInstance builds the single helper lazily, init opens the database and creates the
 * session, and snapshot and timeZone then wrap that session's DAO for their table. init has to run
 * first, because both accessors read the session field that only init sets.
 */
package com.briririo.smarthome.db;

import android.content.Context;

import com.briririo.smarthome.model.SnapshotModel;
import com.briririo.smarthome.model.TimezoneModel;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * The app's database: opened once at start-up by init, then reached per table.
 */
public class DbHelper {

    private static final String DB_NAME = "smarthome.db";

    private static DbHelper instance;

    private DaoSession session;

    /**
     * Synchronized, so two threads calling at the same moment cannot each create their own helper.
     */
    public static synchronized DbHelper getInstance() {
        if (instance == null) {
            instance = new DbHelper();
        }
        return instance;
    }

    public void init(Context context) {
        // Taking the application context stops the long-lived helper from holding on to whichever
        // activity or service called init.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME);
        session = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public Table<SnapshotModel> snapshot() {
        return new Table<>(session.getSnapshotModelDao());
    }

    public Table<TimezoneModel> timeZone() {
        return new Table<>(session.getTimezoneModelDao());
    }

    /** One table's rows. */
    public static class Table<T> {

        private final AbstractDao<T, ?> dao;

        Table(AbstractDao<T, ?> dao) {
            this.dao = dao;
        }

        public List<T> loadAll() {
            return dao.loadAll();
        }

        public void insertInTx(List<T> entities) {
            dao.insertInTx(entities);
        }

        /** Deletes every row; false when the database refused. */
        public boolean deleteAll() {
            // Any RuntimeException from the DAO becomes a false result, so callers test the
            // boolean rather than catching.
            try {
                dao.deleteAll();
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        public QueryBuilder<T> queryBuilder() {
            return dao.queryBuilder();
        }
    }
}
