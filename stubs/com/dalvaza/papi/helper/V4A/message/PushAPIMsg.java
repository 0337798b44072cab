/*
 * Stand-in for the Push API messages of the index server (not served by any registry): only what
 * the indexer and the in-memory end point use.
 */
package com.dalvaza.papi.helper.V4A.message;

import java.util.List;
import java.util.Map;

/**
 * Messages answered by the index server's Push API.
 */
public final class PushAPIMsg {

    /**
     * Warnings raised while importing documents.
     */
    public static class ImportWarningsMsg {

        private final Map<String, List<String>> emptyMetaValues;

        /**
         * @param emptyMetaValues for each attribute given with an empty value, the identifiers of
         *            the documents that gave it so
         */
        public ImportWarningsMsg(final Map<String, List<String>> emptyMetaValues) {
            this.emptyMetaValues = emptyMetaValues;
        }

        public Map<String, List<String>> getEmptyMetaValuesMap() {
            return this.emptyMetaValues;
        }
    }

    /**
     * One import warning.
     */
    public static class ImportWarning {
    }

    private PushAPIMsg() {
    }
}
