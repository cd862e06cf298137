/*
 * Service contract for bulk activation collections: creating, listing and deleting them, setting
 * their properties, storing their maps and recording and querying output history runs, all through
 * the caller's resource resolver. BACException is unchecked, so the throws clauses only inform and
 * callers are not forced to catch it. The tests always pass doSave as true and read results
 * straight back through the same resolver.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.exception.BACException;

import java.util.Map;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

public interface BulkActivationCollectionManager {

    void setCollectionProperties(ResourceResolver resolver, String path, Map<String, Object> properties,
            boolean doSave) throws BACException;

    void doDeleteHistory(ResourceResolver resolver, String mapPath, Set<String> items, boolean doSave)
            throws BACException;

    /**
     * Returns the new run's resource path; the tests look it up with getResource and match it to
     * the logPath in quick history.
     */
    String doAddHistoryEntry(ResourceResolver resolver, String path, Map<String, Object> props, boolean doSave)
            throws BACException;

    JsonObject doGetQuickHistory(ResourceResolver resolver, String path) throws BACException;

    void doDeleteCollections(ResourceResolver resolver, String[] paths, boolean doSave) throws BACException;

    void doPostMaps(ResourceResolver resolver, String path, JsonArray input, boolean doSave) throws BACException;

    /**
     * Returns the path of the created collection, which the other methods take as their path
     * argument.
     */
    String doPostCollection(ResourceResolver resolver, String title, Map<String, Object> properties, boolean doSave)
            throws BACException;

    ValueMap doGetProperties(ResourceResolver resolver, String path) throws BACException;

    JsonObject doGetAuditLogInfo(ResourceResolver resolver, String path) throws BACException;

    JsonArray doGetMaps(ResourceResolver resolver, String path) throws BACException;

    JsonObject doGetHistory(ResourceResolver resolver, String path) throws BACException;

    JsonArray doGetCollections(ResourceResolver resolver);
}
