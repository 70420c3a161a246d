/*
 * greenDAO master for schema version 9, covering the snapshot, timezone, scenes, device action and
 * scene device tables. The constructor registers each DAO class so that its config enters
 * daoConfigMap, and newSession passes that map to a new DaoSession. OpenHelper creates every table
 * when the database file is first created. DevOpenHelper handles an upgrade by dropping all tables
 * and creating them again, which discards every stored row.
 */
package com.briririo.smarthome.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helpers as the database version. A device holding version 8 that opens
     * the database with this class gets onUpgrade(db, 8, 9), which in DevOpenHelper wipes all
     * tables.
     */
    public static final int SCHEMA_VERSION = 9;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        SnapshotModelDao.createTable(db, ifNotExists);
        TimezoneModelDao.createTable(db, ifNotExists);
        ScenesModelDao.createTable(db, ifNotExists);
        DeviceActionDao.createTable(db, ifNotExists);
        ScenesDevicesDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        SnapshotModelDao.dropTable(db, ifExists);
        TimezoneModelDao.dropTable(db, ifExists);
        ScenesModelDao.dropTable(db, ifExists);
        DeviceActionDao.dropTable(db, ifExists);
        ScenesDevicesDao.dropTable(db, ifExists);
    }

    /**
     * WARNING: Drops all table on Upgrade! Use only during development.
     * Convenience method using a {@link DevOpenHelper}.
     */
    public static DaoSession newDevSession(Context context, String name) {
        // getWritableDb opens or creates the file, which triggers onCreate or onUpgrade before the
        // session is built.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the Android SQLiteDatabase in greenDAO's StandardDatabase, so both constructors
        // end up in the Database constructor below.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // DaoSession looks up each config by DAO class in daoConfigMap. A DAO that is not
        // registered here would return null there and throw a NullPointerException when the
        // session is constructed.
        super(db, SCHEMA_VERSION);
        registerDaoClass(SnapshotModelDao.class);
        registerDaoClass(TimezoneModelDao.class);
        registerDaoClass(ScenesModelDao.class);
        registerDaoClass(DeviceActionDao.class);
        registerDaoClass(ScenesDevicesDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Uses the Session identity scope by default, so each session caches the entities it loads
        // by key.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate (Database)} -
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because a newly created database has no tables yet.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Passes ifExists as true so that a table absent in the old schema does not stop the
            // drop. onCreate then rebuilds every table empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
