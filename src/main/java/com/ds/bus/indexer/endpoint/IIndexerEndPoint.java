/*
 * The Kafka source calls isReachable and getUpId to detect session changes, and getKV to read back
 * the offset and session checkpoints.
 */
package com.ds.bus.indexer.endpoint;

import com.ds.bus.message.data.IItem;
import com.dalvaza.apollo.datamodel.patch.DataModelPatchList;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

/**
 * End point receiving the documents, deletions, data model patches and key/value checkpoints of the indexer.
 */
public interface IIndexerEndPoint extends Closeable {

    boolean isReachable();

    /**
     * Its value is used as the indexing session id by the Kafka source.
     */
    String getUpId() throws IOException;

    PushAPIMsg.ImportWarningsMsg putDocuments(List<IItem> itemList) throws IOException;

    void deleteDocuments(List<String> docIdList) throws IOException;

    void applyDataModelPatch(DataModelPatchList patchList) throws IOException;

    /**
     * Takes the same BigInteger type that commit and putKV return.
     */
    boolean areDocumentsSearchable(BigInteger commitId) throws IOException;

    void commitAsync() throws IOException;

    BigInteger commit() throws IOException;

    /**
     * Returns a BigInteger, like commit.
     */
    BigInteger putKV(String key, String value) throws IOException;

    String getKV(String key) throws IOException;

    void clearIndexUnitContent() throws IOException;

    void deleteDocumentsByQuery(String itemClassName, String expression) throws IOException;
}
