/*
 * Holds Source, the serializable pair of a fixed type string and an origin that can be set after
 * construction.
 */
package com.jalvibex.library.serverapi.data;

import java.io.Serializable;

public class CreateIssueRequest {
    /**
     * What started the report (a ReportType name) and the app code location that asked for it.
     */
    public static class Source implements Serializable {
        public final String type;
        public String origin;

        public Source(String type) {
            this.type = type;
        }
    }
}
