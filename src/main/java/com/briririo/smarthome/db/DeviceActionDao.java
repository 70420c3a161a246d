/*
 * Maps DeviceAction entities onto a table whose only column is an autoincrement integer key, for
 * greenDAO's AbstractDao to drive. The base class calls createTable and dropTable when the schema
 * is set up, bindValues when writing a row, readKey and readEntity when reading a cursor, and
 * updateKeyAfterInsert after an insert. Ordinal 0 in Properties, cursor position offset + 0 and
 * bind slot 1 all refer to the same _id column.
 */
package com.briririo.smarthome.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.briririo.smarthome.model.DeviceAction;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DEVICE_ACTION", written in the form greenDAO's generator gives.
 */
public class DeviceActionDao extends AbstractDao<DeviceAction, Long> {

    public static final String TABLENAME = "DEVICE_ACTION";

    /**
     * Properties of entity DeviceAction.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 gives the column's position counted from the cursor offset; true marks it as
         * the primary key, stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }

    public DeviceActionDao(DaoConfig config) {
        super(config);
    }

    public DeviceActionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Adding IF NOT EXISTS lets the call succeed when the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE_ACTION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT);"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE_ACTION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceAction entity) {
        // A reused statement keeps its earlier bindings, and clearing them makes an unbound slot
        // NULL instead of the previous entity's id.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id is left unbound, so it goes in as NULL and SQLite's autoincrement picks the
        // key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceAction entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so offset + 0 is the _id
        // column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DeviceAction readEntity(Cursor cursor, int offset) {
        DeviceAction entity = new DeviceAction( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0) // id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DeviceAction entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
    }

    @Override
    protected final Long updateKeyAfterInsert(DeviceAction entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so hasKey reports true for it
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DeviceAction entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeviceAction entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
