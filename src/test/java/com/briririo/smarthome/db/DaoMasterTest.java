/*
 * Exercises the greenDAO schema on a Robolectric SQLite database: DevOpenHelper opens test.db, a
 * DaoSession inserts and queries SnapshotModel rows, and a direct call to onUpgrade checks that an
 * upgrade leaves the snapshot table empty.
 */
package com.briririo.smarthome.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briririo.smarthome.model.SnapshotModel;

import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoMasterTest {

    @Test
    public void sessionStoresSnapshotsAndAnUpgradeDropsThem() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "test.db");
        Database db = helper.getWritableDb();
        DaoSession session = new DaoMaster(db).newSession();
        SnapshotModelDao dao = session.getSnapshotModelDao();

        // The null id lets the database assign the key, and insert returns the new row id that is
        // used below to load the row twice.
        long rowId = dao.insert(new SnapshotModel(null, "UID-1", "/dcim/a.jpg"));
        dao.insert(new SnapshotModel(null, "UID-2", "/dcim/b.jpg"));

        SnapshotModel found = dao.queryBuilder().where(SnapshotModelDao.Properties.DeviceId.eq("UID-2")).unique();
        assertEquals("/dcim/b.jpg", found.getBitmapPath());
        // The session-wide identity scope hands out one object per row.
        assertSame(dao.load(rowId), dao.load(rowId));
        // The timezone table exists in the same schema but starts with no rows.
        assertEquals(0, session.getTimezoneModelDao().count());

        // Upgrading from one version below the current schema runs the helper's upgrade path on
        // the already open database.
        helper.onUpgrade(db, DaoMaster.SCHEMA_VERSION - 1, DaoMaster.SCHEMA_VERSION);
        // Clearing the old session's identity scope drops the objects it cached for rows that the
        // upgrade removed.
        session.clear();
        assertTrue(new DaoMaster(db).newSession().getSnapshotModelDao().loadAll().isEmpty());
    }
}
