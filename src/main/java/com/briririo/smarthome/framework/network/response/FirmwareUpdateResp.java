/*
 * Reply from the update service, typed as the shared envelope with a Data body; callers test
 * isSuccess, then read the release through getData().getProductmodel().
 */
package com.briririo.smarthome.framework.network.response;

import java.io.Serializable;

/**
 * The update service's answer: the latest release of a firmware model (or of the app).
 */
public class FirmwareUpdateResp extends BaseResult<FirmwareUpdateResp.Data> implements Serializable {

    /**
     * Success is the code "0"; putting the literal first gives false rather than an exception when
     * the code is null.
     */
    public boolean isSuccess() {
        return "0".equals(getCode());
    }

    public static class Data implements Serializable {

        private ProductModel productmodel;

        public ProductModel getProductmodel() {
            return productmodel;
        }

        /**
         * One release: version text, download url, size, force flag and two descriptions; only
         * version has a setter, the rest come from the parsed reply.
         */
        public static class ProductModel implements Serializable {

            private String version;
            private String url;
            private int file_size;
            /** 1 when the update must be installed before going on, 0 when it may wait. */
            private int forceFlag;
            private String description;
            private String descriptionCn;

            public String getVersion() {
                return version;
            }

            public void setVersion(String version) {
                this.version = version;
            }

            public String getUrl() {
                return url;
            }

            public int getFile_size() {
                return file_size;
            }

            public int getForceFlag() {
                return forceFlag;
            }

            public String getDescription() {
                return description;
            }

            public String getDescriptionCn() {
                return descriptionCn;
            }
        }
    }
}
