// Stand-in for com.torromex.sqba.SqbaInitParams (and its Builder) of the maker's Sqba SDK, which can't be had.
package com.torromex.sqba;

import com.torromex.sqba.common.OS;
import com.torromex.sqba.common.SqbaCallback;

public class SqbaInitParams {
    final String appName;
    final String appId;
    final String udid;
    final String pathDirFiles;
    final String versionOS;
    final String deviceName;
    final OS os;
    final SqbaCallback<String> stdOut;
    final SqbaCallback<String> stdErr;

    private SqbaInitParams(Builder b) {
        appName = b.appName;
        appId = b.appId;
        udid = b.udid;
        pathDirFiles = b.pathDirFiles;
        versionOS = b.versionOS;
        deviceName = b.deviceName;
        os = b.os;
        stdOut = b.stdOut != null ? b.stdOut : msg -> { };
        stdErr = b.stdErr != null ? b.stdErr : msg -> { };
    }

    public static class Builder {
        private String appName;
        private String appId;
        private String udid;
        private String pathDirFiles;
        private String versionOS;
        private String deviceName;
        private OS os;
        private SqbaCallback<String> stdOut;
        private SqbaCallback<String> stdErr;

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder udid(String udid) {
            this.udid = udid;
            return this;
        }

        public Builder pathDirFiles(String pathDirFiles) {
            this.pathDirFiles = pathDirFiles;
            return this;
        }

        public Builder versionOS(String versionOS) {
            this.versionOS = versionOS;
            return this;
        }

        public Builder deviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder os(OS os) {
            this.os = os;
            return this;
        }

        public Builder stdOut(SqbaCallback<String> stdOut) {
            this.stdOut = stdOut;
            return this;
        }

        public Builder stdErr(SqbaCallback<String> stdErr) {
            this.stdErr = stdErr;
            return this;
        }

        /** The files dir is where the SDK keeps its records, so it is required. */
        public SqbaInitParams build() {
            if (pathDirFiles == null || appId == null) {
                throw new IllegalStateException("appId and pathDirFiles are required");
            }
            return new SqbaInitParams(this);
        }
    }
}
