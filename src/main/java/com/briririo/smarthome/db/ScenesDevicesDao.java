/*
 * Maps ScenesDevices entities onto a table that holds nothing but an autoincrement integer key,
 * for greenDAO's AbstractDao to call. Writes go through bindValues, reads through readKey and the
 * two readEntity methods, and after an insert updateKeyAfterInsert copies the new row id back into
 * the entity. Property ordinal 0, cursor position offset + 0 and statement slot 1 all name the
 * single _id column, so adding a column means extending all three in step.
 */
package com.briririo.smarthome.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.briririo.smarthome.model.ScenesDevices;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SCENES_DEVICES", written in the form greenDAO's generator gives.
 */
public class ScenesDevicesDao extends AbstractDao<ScenesDevices, Long> {

    public static final String TABLENAME = "SCENES_DEVICES";

    /**
     * Properties of entity ScenesDevices.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the cursor position of the key; the flag true makes it the primary key,
         * kept in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }

    public ScenesDevicesDao(DaoConfig config) {
        super(config);
    }

    public ScenesDevicesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The ifNotExists flag decides whether an existing table is an error or is left as it is.
        db.execSQL("CREATE TABLE " + constraint + "\"SCENES_DEVICES\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT);"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCENES_DEVICES\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ScenesDevices entity) {
        // Old bindings survive on a reused statement; clearing first means a null id really goes
        // in as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // Leaving a null id unbound lets SQLite's AUTOINCREMENT assign the next key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ScenesDevices entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ScenesDevices readEntity(Cursor cursor, int offset) {
        // The isNull check keeps a NULL key as a null id, without relying on what getLong returns
        // for NULL.
        ScenesDevices entity = new ScenesDevices( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0) // id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ScenesDevices entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
    }

    @Override
    protected final Long updateKeyAfterInsert(ScenesDevices entity, long rowId) {
        // Stores the assigned row id in the entity; the id is also returned as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ScenesDevices entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ScenesDevices entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
