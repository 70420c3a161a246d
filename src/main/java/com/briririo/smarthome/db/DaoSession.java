/*
 * greenDAO session holding one DAO per entity. The constructor clones each config from the
 * master's map, initialises its identity scope with the requested type, builds the DAO from it,
 * and registers the DAO under its entity class. That registration lets AbstractDaoSession's
 * generic methods route each entity to its DAO. clear() empties every identity scope, and the
 * getters return the DAOs created once for this session.
 */
package com.briririo.smarthome.db;

import com.briririo.smarthome.model.DeviceAction;
import com.briririo.smarthome.model.ScenesDevices;
import com.briririo.smarthome.model.ScenesModel;
import com.briririo.smarthome.model.SnapshotModel;
import com.briririo.smarthome.model.TimezoneModel;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final SnapshotModelDao snapshotModelDao;
    private final TimezoneModelDao timezoneModelDao;
    private final ScenesModelDao scenesModelDao;
    private final DeviceActionDao deviceActionDao;
    private final ScenesDevicesDao scenesDevicesDao;

    private final DaoConfig snapshotModelDaoConfig;
    private final DaoConfig timezoneModelDaoConfig;
    private final DaoConfig scenesModelDaoConfig;
    private final DaoConfig deviceActionDaoConfig;
    private final DaoConfig scenesDevicesDaoConfig;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so that this session gets its own identity scope instead of sharing
        // the master's config. get throws a NullPointerException here if DaoMaster did not
        // register the class.
        snapshotModelDaoConfig = daoConfigMap.get(SnapshotModelDao.class).clone();
        snapshotModelDaoConfig.initIdentityScope(type);

        timezoneModelDaoConfig = daoConfigMap.get(TimezoneModelDao.class).clone();
        timezoneModelDaoConfig.initIdentityScope(type);

        scenesModelDaoConfig = daoConfigMap.get(ScenesModelDao.class).clone();
        scenesModelDaoConfig.initIdentityScope(type);

        deviceActionDaoConfig = daoConfigMap.get(DeviceActionDao.class).clone();
        deviceActionDaoConfig.initIdentityScope(type);

        scenesDevicesDaoConfig = daoConfigMap.get(ScenesDevicesDao.class).clone();
        scenesDevicesDaoConfig.initIdentityScope(type);

        // The DAOs are created only after their configs have been given identity scopes. Each is
        // passed this session so that it can reach the other DAOs.
        snapshotModelDao = new SnapshotModelDao(snapshotModelDaoConfig, this);
        timezoneModelDao = new TimezoneModelDao(timezoneModelDaoConfig, this);
        scenesModelDao = new ScenesModelDao(scenesModelDaoConfig, this);
        deviceActionDao = new DeviceActionDao(deviceActionDaoConfig, this);
        scenesDevicesDao = new ScenesDevicesDao(scenesDevicesDaoConfig, this);

        // Maps each entity class to its DAO. An entity without a mapping cannot be handled by the
        // session's generic insert, load or delete methods.
        registerDao(SnapshotModel.class, snapshotModelDao);
        registerDao(TimezoneModel.class, timezoneModelDao);
        registerDao(ScenesModel.class, scenesModelDao);
        registerDao(DeviceAction.class, deviceActionDao);
        registerDao(ScenesDevices.class, scenesDevicesDao);
    }
    
    /**
     * Only drops cached entity instances, so later loads read from the database again. Rows stored
     * in the tables are not touched.
     */
    public void clear() {
        snapshotModelDaoConfig.clearIdentityScope();
        timezoneModelDaoConfig.clearIdentityScope();
        scenesModelDaoConfig.clearIdentityScope();
        deviceActionDaoConfig.clearIdentityScope();
        scenesDevicesDaoConfig.clearIdentityScope();
    }

    /**
     * The DAO fields are final, so each getter returns the same instance for the whole life of the
     * session.
     */
    public SnapshotModelDao getSnapshotModelDao() {
        return snapshotModelDao;
    }

    public TimezoneModelDao getTimezoneModelDao() {
        return timezoneModelDao;
    }

    public ScenesModelDao getScenesModelDao() {
        return scenesModelDao;
    }

    public DeviceActionDao getDeviceActionDao() {
        return deviceActionDao;
    }

    public ScenesDevicesDao getScenesDevicesDao() {
        return scenesDevicesDao;
    }

}
