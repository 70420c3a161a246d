package com.briririo.smarthome.framework.network.response;

import com.briririo.smarthome.model.TimezoneModel;

import java.util.List;

/**
 * The time-zone list; the authorisation service answers code "0000" on success.
 */
public class TimezoneListResp extends BaseResult<List<TimezoneModel>> {
}
