package com.briririo.smarthome.model;

import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;

/**
 * The update service's answer about the app: the latest release, in the same form as a firmware
 * release (version, download url, force flag).
 */
public class AppUpdate extends BaseResult<FirmwareUpdateResp.Data> {
}
