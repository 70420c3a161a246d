/*
 * Maps ScenesModel entities onto a table holding a single autoincrement integer key, the shape
 * AbstractDao expects from a generated DAO. AbstractDao creates or drops the table through the
 * static methods, writes rows through bindValues, builds or refills entities from a cursor through
 * readEntity, and records the key SQLite chose through updateKeyAfterInsert. The key sits at
 * ordinal 0, read at offset + 0 and bound at slot 1.
 */
package com.briririo.smarthome.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.briririo.smarthome.model.ScenesModel;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SCENES_MODEL", written in the form greenDAO's generator gives.
 */
public class ScenesModelDao extends AbstractDao<ScenesModel, Long> {

    public static final String TABLENAME = "SCENES_MODEL";

    /**
     * Properties of entity ScenesModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the true flag make id the primary key, read from and written to column
         * _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }

    public ScenesModelDao(DaoConfig config) {
        super(config);
    }

    public ScenesModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With ifNotExists set, an existing SCENES_MODEL table is kept and no error is raised.
        db.execSQL("CREATE TABLE " + constraint + "\"SCENES_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT);"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCENES_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ScenesModel entity) {
        // Statement bindings outlive one execution; clearing drops the previous entity's id before
        // this one is bound.
        stmt.clearBindings();

        Long id = entity.getId();
        // Skipping a null id leaves the slot NULL, so the insert gets a fresh autoincrement key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ScenesModel entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks the first of this entity's columns in the cursor, and the key is the first
        // of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ScenesModel readEntity(Cursor cursor, int offset) {
        ScenesModel entity = new ScenesModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0) // id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ScenesModel entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
    }

    @Override
    protected final Long updateKeyAfterInsert(ScenesModel entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ScenesModel entity) {
        if (entity != null) {
            // A null entity yields a null key rather than an exception.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ScenesModel entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
