/*
 * Maps SnapshotModel entities onto a table with an autoincrement key plus two nullable text
 * columns, deviceId and bitmapPath, for greenDAO's AbstractDao to use. The base class writes rows
 * through bindValues, reads them through readKey and readEntity, and writes the new row id into
 * the entity through updateKeyAfterInsert after an insert. Each field keeps the same position
 * throughout: ordinal n in Properties, cursor position offset + n and bind slot n + 1. Changing
 * the column order therefore means changing Properties, createTable, both bindValues methods and
 * both readEntity methods together.
 */
package com.briririo.smarthome.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.briririo.smarthome.model.SnapshotModel;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SNAPSHOT_MODEL", written in the form greenDAO's generator gives.
 */
public class SnapshotModelDao extends AbstractDao<SnapshotModel, Long> {

    public static final String TABLENAME = "SNAPSHOT_MODEL";

    /**
     * Properties of entity SnapshotModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 2 match the order of the columns in createTable; only id is flagged as a
         * primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceId = new Property(1, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property BitmapPath = new Property(2, String.class, "bitmapPath", false, "BITMAP_PATH");
    }

    public SnapshotModelDao(DaoConfig config) {
        super(config);
    }

    public SnapshotModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // DEVICE_ID and BITMAP_PATH carry no NOT NULL, so either may be empty of a value in a
        // stored row.
        db.execSQL("CREATE TABLE " + constraint + "\"SNAPSHOT_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DEVICE_ID\" TEXT ," + // 1: deviceId
                "\"BITMAP_PATH\" TEXT);"); // 2: bitmapPath
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SNAPSHOT_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SnapshotModel entity) {
        // Clearing first matters here because a null field is simply not bound, and it would
        // otherwise keep the last entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Bind slots are one-based: deviceId, ordinal 1, goes to slot 2 and bitmapPath, ordinal 2,
        // to slot 3.
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(2, deviceId);
        }

        String bitmapPath = entity.getBitmapPath();
        if (bitmapPath != null) {
            stmt.bindString(3, bitmapPath);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SnapshotModel entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(2, deviceId);
        }

        String bitmapPath = entity.getBitmapPath();
        if (bitmapPath != null) {
            stmt.bindString(3, bitmapPath);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SnapshotModel readEntity(Cursor cursor, int offset) {
        // Each isNull check turns a NULL column into a null field; the cursor columns are offset +
        // 0, + 1 and + 2 in ordinal order.
        SnapshotModel entity = new SnapshotModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // bitmapPath
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SnapshotModel entity, int offset) {
        // Refills an existing object instead of building a new one, setting all three fields, NULL
        // columns included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBitmapPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(SnapshotModel entity, long rowId) {
        // Puts the row id SQLite assigned into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SnapshotModel entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SnapshotModel entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
