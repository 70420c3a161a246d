/*
 * Maps TimezoneModel entities onto a table keyed by a text id, with two nullable text columns,
 * appDisplay and gmt, for greenDAO's AbstractDao. Unlike the integer-keyed DAOs, the key is never
 * generated: the entity brings its own id, and updateKeyAfterInsert just returns it. AbstractDao
 * binds rows through bindValues and rebuilds entities through readEntity. Ordinal n, cursor
 * position offset + n and bind slot n + 1 name the same field.
 */
package com.briririo.smarthome.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.briririo.smarthome.model.TimezoneModel;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TIMEZONE_MODEL", written in the form greenDAO's generator gives.
 */
public class TimezoneModelDao extends AbstractDao<TimezoneModel, String> {

    public static final String TABLENAME = "TIMEZONE_MODEL";

    /**
     * Properties of entity TimezoneModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key type is String, so AbstractDao's key is the id text itself rather than an SQLite
         * row id.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property AppDisplay = new Property(1, String.class, "appDisplay", false, "APP_DISPLAY");
        public final static Property Gmt = new Property(2, String.class, "gmt", false, "GMT");
    }

    public TimezoneModelDao(DaoConfig config) {
        super(config);
    }

    public TimezoneModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The ID column is NOT NULL, so an entity needs its id set before insert; an unbound null
        // id would be rejected.
        db.execSQL("CREATE TABLE " + constraint + "\"TIMEZONE_MODEL\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"APP_DISPLAY\" TEXT ," + // 1: appDisplay
                "\"GMT\" TEXT);"); // 2: gmt
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TIMEZONE_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TimezoneModel entity) {
        // Clearing the reused statement keeps a null appDisplay or gmt from taking the previous
        // row's value.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            // The id is bound as text in slot 1, where the integer-keyed tables use bindLong.
            stmt.bindString(1, id);
        }

        String appDisplay = entity.getAppDisplay();
        if (appDisplay != null) {
            stmt.bindString(2, appDisplay);
        }

        String gmt = entity.getGmt();
        if (gmt != null) {
            stmt.bindString(3, gmt);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TimezoneModel entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String appDisplay = entity.getAppDisplay();
        if (appDisplay != null) {
            stmt.bindString(2, appDisplay);
        }

        String gmt = entity.getGmt();
        if (gmt != null) {
            stmt.bindString(3, gmt);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the key as a string at the entity's first cursor column.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public TimezoneModel readEntity(Cursor cursor, int offset) {
        TimezoneModel entity = new TimezoneModel( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // appDisplay
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // gmt
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TimezoneModel entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAppDisplay(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGmt(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final String updateKeyAfterInsert(TimezoneModel entity, long rowId) {
        // rowId is ignored, since the key is the id the entity already carries.
        return entity.getId();
    }

    @Override
    public String getKey(TimezoneModel entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TimezoneModel entity) {
        // An entity counts as keyed only once its text id is set.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
