/*
 * Stores and reads bulk activation collections as Sling resources under a fixed repository root.
 * Each collection is a node whose jcr:content holds its properties and a maps folder of map
 * entries, while run history sits in a history child of the collection node itself. Most methods
 * first resolve the collection path and throw a NotFound BACException when the node, or for many
 * of them its jcr:content, is missing. Writes are staged on the caller's ResourceResolver, except
 * folders created with auto-commit. Writes are committed only when doSave is true. The history
 * loader joins dated history runs with the maps list to build the JSON that callers receive.
 */
package com.adobe.fmdita.mapcollection;

import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.exception.BACException;
import com.adobe.fmdita.exception.BACException.ResponseCode;
import com.adobe.fmdita.service.BulkActivationCollectionManager;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi component registered through the Felix SCR annotations as the
 * BulkActivationCollectionManager service; its only state is the injected SanitizeNodeName and two
 * generator function fields.
 */
@Service
@Component
public class BulkActivationCollectionManagerImpl implements BulkActivationCollectionManager {

    private static final Logger LOG = LoggerFactory.getLogger(BulkActivationCollectionManagerImpl.class);

    /**
     * Every collection is a direct child of this folder, which getOrCreateRootResource creates on
     * demand as a sling:OrderedFolder.
     */
    static final String COLLECTIONS_ROOT_PATH = "/var/dxml/bulkactivationcollections";

    /**
     * Child of the collection node, not of its jcr:content; it holds run nodes in year and then
     * month-day folders.
     */
    static final String HISTORY_NODE = "history";

    /**
     * Child of the collection's jcr:content with one node per map; those nodes carry the path and
     * languages properties that doGetMaps and historyLoader read.
     */
    static final String MAPS_NODE = "maps";

    /**
     * Set by bindSanitizeNodeName and cleared by unbindSanitizeNodeName, so node-name generation
     * only works while the service is bound.
     */
    @Reference
    private SanitizeNodeName sanitizeNodeName;

    /**
     * Merges the given properties into the collection's jcr:content, replacing same-named keys and
     * leaving the others untouched; with doSave false the change stays pending on the resolver.
     */
    @Override
    public void setCollectionProperties(ResourceResolver resolver, String path, Map<String, Object> properties,
            boolean doSave) throws BACException {
        final Resource resource = resolver.getResource(path);
        if (resource == null) {
            throw new BACException(ResponseCode.NotFound, "Unable to find Bulk Activation Collection " + path);
        }
        final Resource content = resource.getChild(JcrConstants.JCR_CONTENT);
        if (content == null) {
            LOG.error("Bulk Activation Collection " + path + " does not have jcr:content child node.");
            throw new BACException(ResponseCode.NotFound,
                    "Bulk Activation Collection " + path + " does not have jcr:content child node.");
        }
        final ModifiableValueMap props = content.adaptTo(ModifiableValueMap.class);
        props.putAll(properties);
        if (doSave) {
            try {
                // Commit persists every pending change on this resolver, not only these
                // properties; any failure is rethrown as SaveError.
                resolver.commit();
            } catch (final Exception e) {
                throw new BACException(ResponseCode.SaveError, e);
            }
        }
    }

    /**
     * Deletes history runs given as absolute paths, but only those under this collection's history
     * node. Paths outside it and missing resources are logged and skipped. A PersistenceException
     * on one item is logged, and the loop goes on with the rest. With no history node, nothing is
     * deleted.
     */
    @Override
    public void doDeleteHistory(final ResourceResolver resolver, final String mapPath, final Set<String> items,
            final boolean doSave) throws BACException {
        final Resource resource = resolver.getResource(mapPath);
        if (resource == null) {
            throw new BACException(ResponseCode.NotFound, "Unable to find Bulk Activation Collection " + mapPath);
        }
        final Resource history = resource.getChild(HISTORY_NODE);
        if (history != null) {
            for (final String path : items) {
                try {
                    // Plain prefix test on the path string: with history at .../c/history, an item
                    // .../c/history/yyyy/MM-dd/id passes and .../d/history/... does not.
                    if (path.startsWith(history.getPath())) {
                        final Resource toDelete = resolver.getResource(path);
                        if (toDelete != null) {
                            resolver.delete(toDelete);
                        } else {
                            LOG.warn("resource not found: '{}'", path);
                        }
                    } else {
                        LOG.warn("resource not found below collection:  '{}',  '{}'", history.getPath(), path);
                    }
                    // Logged for every item, whether it was deleted, skipped or missing.
                    LOG.debug("deleting this path: '{}'", path);
                } catch (final PersistenceException e) {
                    LOG.warn("unable to delete: " + path, e);
                }
            }
        }
        if (doSave) {
            // The hasChanges check skips the commit when no item was deleted.
            if (resolver.hasChanges()) {
                try {
                    resolver.commit();
                } catch (final Exception e) {
                    throw new BACException(ResponseCode.SaveError, e);
                }
            }
        }
    }

    /**
     * Reads sanitizeNodeName each time it is called rather than when the instance is built, so it
     * gives a sanitized random UUID name only while the service is bound.
     */
    Supplier<String> nameGenerator = () -> sanitizeNodeName.getValidNodeName(UUID.randomUUID().toString());

    /**
     * Adds one history run node under history/yyyy/MM-dd of the collection and returns its path,
     * or null if the date folder could not be obtained. Any exception, including a failed commit,
     * becomes SaveError.
     */
    @Override
    public String doAddHistoryEntry(final ResourceResolver resolver, final String path,
            final Map<String, Object> props, final boolean doSave) throws BACException {
        String responsePath = null;
        final Resource resource = resolver.getResource(path);
        if (resource == null) {
            throw new BACException(ResponseCode.NotFound, "Unable to find Bulk Activation Collection " + path);
        }
        final Resource content = resource.getChild(JcrConstants.JCR_CONTENT);
        if (content == null) {
            throw new BACException(ResponseCode.NotFound,
                    "Bulk Activation Collection " + path + " does not have jcr:content child node.");
        }
        try {
            // The pattern yields two folder levels, year then month-day, which historyLoader walks
            // in that order. SimpleDateFormat formats in the JVM default time zone.
            final SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyy/MM-dd");
            // Joins to "<path>/history/yyyy/MM-dd". The final true is getOrCreateResource's
            // autoCommit flag, so missing date folders are committed at once even when doSave is
            // false.
            final Resource historyRoot = ResourceUtil.getOrCreateResource(resolver,
                    StringUtils.join(new String[] { path, HISTORY_NODE, yyyymmdd.format(new Date()) }, '/'),
                    "sling:Folder", "sling:Folder", true);
            if (historyRoot != null) {
                final String childName = nameGenerator.get();
                // Writes into the caller's map, so the caller sees statusDate afterwards;
                // historyLoader needs statusDate to pick the newest run per preset.
                props.put("statusDate", Calendar.getInstance());
                // The run node itself is only staged here and is persisted by the commit below or
                // by a later commit from the caller.
                final Resource newOne = resolver.create(historyRoot, childName, props);
                responsePath = newOne.getPath();
            }
            if (doSave) {
                if (resolver.hasChanges()) {
                    resolver.commit();
                }
            }
            return responsePath;
        } catch (Exception e) {
            throw new BACException(ResponseCode.SaveError, e);
        }
    }

    /**
     * Uses historyLoader in quick mode (loadAll false), so each map and preset pair carries at
     * most its newest run.
     */
    @Override
    public JsonObject doGetQuickHistory(final ResourceResolver resolver, final String path) throws BACException {
        final Resource resource = resolver.getResource(path);
        if (resource == null) {
            throw new BACException(ResponseCode.NotFound, "Unable to find Bulk Activation Collection " + path);
        }
        final Resource content = resource.getChild(JcrConstants.JCR_CONTENT);
        if (content == null) {
            LOG.error("Bulk Activation Collection " + path + " does not have jcr:content child node.");
            throw new BACException(ResponseCode.NotFound,
                    "Bulk Activation Collection " + path + " does not have jcr:content child node.");
        }
        return historyLoader(resolver, resource, content, false).build();
    }

    /**
     * Works in two passes. First it groups every run under history by its mapPath and then by its
     * preset. Then it walks jcr:content/maps and, for each entry in each map node's languages
     * JSON, emits an object keyed by that entry's path with uuid, lastModified and presets. Runs
     * whose mapPath matches no listed path never appear. It returns the builder so that callers
     * can build it.
     */
    private JsonObjectBuilder historyLoader(final ResourceResolver resolver, final Resource resource,
            final Resource content, final boolean loadAll) {
        // key is the map, with value being a map where its key the preset with its value being the
        // history entry
        final Map<String, Map<String, List<JsonObject>>> historyPresets = new HashMap<>();
        // History is read relative to the collection node, whereas maps are read relative to
        // jcr:content below.
        final Resource historyRoot = resolver.getResource(resource, HISTORY_NODE);
        if (historyRoot != null) {
            // These three levels match the layout doAddHistoryEntry creates: year folders,
            // month-day folders, then run nodes.
            for (final Resource year : historyRoot.getChildren()) {
                for (final Resource date : year.getChildren()) {
                    for (final Resource run : date.getChildren()) {
                        final ValueMap props = run.adaptTo(ValueMap.class);
                        final String mapPath = props.get("mapPath", String.class);
                        // HashMap accepts a null key, so runs lacking mapPath or preset are
                        // grouped under null rather than failing; a null preset is not emitted.
                        Map<String, List<JsonObject>> forThisMap = historyPresets.get(mapPath);
                        if (forThisMap == null) {
                            forThisMap = new HashMap<>();
                            historyPresets.put(mapPath, forThisMap);
                        }
                        final String preset = props.get("preset", String.class);
                        List<JsonObject> forThisPreset = forThisMap.get(preset);
                        if (forThisPreset == null) {
                            forThisPreset = new ArrayList<>();
                            forThisMap.put(preset, forThisPreset);
                        }

                        final JsonObjectBuilder thisPreset = Json.createObjectBuilder();
                        // A run without a status property is reported as "Successful".
                        final String status = props.get("status", "Successful");
                        final Calendar statusDateCal = props.get("statusDate", Calendar.class);
                        ZonedDateTime currentZdt = null;
                        // Keeps the Calendar's own zone, so a run stored at 10:00 in a +02:00 zone
                        // is written with the time 10:00 and offset +02:00.
                        if (statusDateCal != null) {
                            currentZdt = statusDateCal.toInstant()
                                    .atZone(statusDateCal.getTimeZone().toZoneId());
                            thisPreset.add("statusDate", currentZdt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                        }
                        // logPath is the run node's own path, the form doDeleteHistory accepts as
                        // an item to delete.
                        final String logPath = run.getPath();
                        thisPreset.add("status", status);
                        thisPreset.add("logPath", logPath);
                        /*
                         * if not loading all, compare the new history entry
                         * date to the existing (if present) if the new one is
                         * after the old one, remove the existing, else leave the
                         * new one out
                         */

                        if (!loadAll && forThisPreset.size() > 0) {
                            // this assumes that there is only one
                            final JsonObject existing = forThisPreset.get(0);
                            // In quick mode the list never holds more than one run, so index 0 is
                            // the only candidate; an existing run without statusDate is dropped so
                            // the current run takes its place.
                            if (!existing.containsKey("statusDate")) {
                                // this truely wont happen, but lets be defensive
                                forThisPreset.clear();
                            } else {
                                final String existingDate = existing.getString("statusDate");
                                // Parsing back to ZonedDateTime makes isAfter compare instants:
                                // 10:00 at +02:00 is 08:00 UTC, so it counts as earlier than 09:30
                                // at +00:00.
                                final ZonedDateTime existingZdt = ZonedDateTime.parse(existingDate,
                                        DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                                // A current run with no statusDate, or one equal to or older than
                                // the kept run, is skipped by continue; on equal dates the run
                                // iterated first stays.
                                if (currentZdt != null && currentZdt.isAfter(existingZdt)) {
                                    forThisPreset.clear();
                                } else {
                                    continue;
                                }
                            }
                        }
                        // In full mode every run is appended in child iteration order, with no
                        // sorting by date.
                        forThisPreset.add(thisPreset.build());
                    }
                }
            }
        }

        // Second pass: the output has one property per map path listed in the maps folder.
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        final Resource mapsRoot = resolver.getResource(content, MAPS_NODE);
        if (mapsRoot != null) {
            for (final Resource child : mapsRoot.getChildren()) {
                final ValueMap props = child.adaptTo(ValueMap.class);
                final String languages = props.get("languages", String.class);
                // A map node with a missing or blank languages property adds nothing to the
                // output.
                if (StringUtils.isNotBlank(languages)) {
                    try (JsonReader jsonReader = Json.createReader(new StringReader(languages))) {
                        final JsonObject wrapper = jsonReader.readObject();
                        // Each top-level key's value must be an object with a path string; only
                        // that path is used, and the key itself does not appear in the output.
                        wrapper.keySet().forEach(k -> { // one of two things: preset or language
                            final JsonObject languageEntry = wrapper.getJsonObject(k);
                            final JsonObjectBuilder thisMap = Json.createObjectBuilder();
                            String mapPath = languageEntry.getString("path");
                            // get the uuid and last modified of the target map
                            Resource targetMap = resolver.getResource(mapPath);
                            // If the target map no longer exists, uuid and lastModified are left
                            // out, but the entry and its presets are still emitted; if it exists
                            // without jcr:content, only lastModified is left out.
                            if (targetMap != null) {
                                ValueMap targetProps = targetMap.adaptTo(ValueMap.class);
                                thisMap.add("uuid", targetProps.get(JcrConstants.JCR_UUID, ""));
                                targetMap = targetMap.getChild(JcrConstants.JCR_CONTENT);
                                if (targetMap != null) {
                                    targetProps = targetMap.adaptTo(ValueMap.class);
                                    final Calendar lastModified = targetProps.get(JcrConstants.JCR_LASTMODIFIED,
                                            Calendar.class);
                                    if (lastModified != null) {
                                        thisMap.add("lastModified",
                                                lastModified.toInstant()
                                                        .atZone(lastModified.getTimeZone().toZoneId())
                                                        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                                    } else {
                                        // A target whose jcr:content lacks jcr:lastModified gets
                                        // an explicit JSON null, unlike the cases above where the
                                        // key is absent.
                                        thisMap.addNull("lastModified");
                                    }
                                }
                            }
                            final JsonObjectBuilder presetBuilder = Json.createObjectBuilder();

                            // Runs are matched to maps by exact equality between the path string
                            // here and the mapPath stored on the run.
                            final Map<String, List<JsonObject>> presetsForThisMap = historyPresets.get(mapPath);
                            if (presetsForThisMap != null) {
                                for (final String presetName : presetsForThisMap.keySet()) {
                                    // Runs without a preset were grouped under a null key in the
                                    // first pass; they are dropped here because a JSON property
                                    // name cannot be null.
                                    if (presetName == null) {
                                        continue;
                                    }
                                    final JsonArrayBuilder runsBuilder = Json.createArrayBuilder();
                                    for (final JsonObject run : presetsForThisMap.get(presetName)) {
                                        runsBuilder.add(run);
                                    }
                                    presetBuilder.add(presetName, runsBuilder.build());
                                }
                            }
                            // the ui wants a presets object with all the presets inside.
                            thisMap.add("presets", presetBuilder.build());
                            // JsonObjectBuilder.add replaces an existing name, so if the same map
                            // path appears in several language entries or map nodes, the last one
                            // processed wins.
                            builder.add(mapPath, thisMap.build());
                        });
                    }
                }
            }

        }
        return builder;
    }

    /**
     * Deletes each given path in turn. Missing paths and per-path PersistenceExceptions are logged
     * and do not stop the loop. Only a failed commit raises SaveError.
     */
    @Override
    public void doDeleteCollections(final ResourceResolver resolver, final String[] paths, final boolean doSave)
            throws BACException {
        for (final String deletePath : paths) {
            final Resource resource = resolver.getResource(deletePath);
            if (resource == null) {
                LOG.warn("pathNotFound: '{}'", deletePath);
            } else {
                try {
                    resolver.delete(resource);

                } catch (final PersistenceException e) {
                    LOG.warn("unable to delete: " + deletePath, e);
                }
            }
        }
        if (doSave) {
            if (resolver.hasChanges()) {
                try {
                    resolver.commit();
                } catch (final Exception e) {
                    throw new BACException(ResponseCode.SaveError, e);
                }
            }
        }
    }

    /**
     * Replaces the whole maps list. It creates and auto-commits the maps folder if needed, stages
     * deletion of all existing map nodes, then stages one new node per JSON object in input.
     * Deletions and new nodes are persisted only by a commit, so with doSave false the caller must
     * commit.
     */
    @Override
    public void doPostMaps(final ResourceResolver resolver, final String path, final JsonArray input,
            final boolean doSave) throws BACException {
        final Resource resource = resolver.getResource(path);
        if (resource == null) {
            throw new BACException(ResponseCode.NotFound, "Unable to find Bulk Activation Collection " + path);
        }
        final Resource content = resource.getChild(JcrConstants.JCR_CONTENT);
        if (content == null) {
            LOG.error("Bulk Activation Collection " + path + " does not have jcr:content child node.");
            throw new BACException(ResponseCode.NotFound,
                    "Bulk Activation Collection " + path + " does not have jcr:content child node.");
        }
        try {
            final Resource maps = ResourceUtil.getOrCreateResource(resolver, content.getPath() + '/' + MAPS_NODE,
                    "sling:Folder", "sling:Folder", true);
            if (maps != null) {
                for (final Resource child : maps.getChildren()) {
                    resolver.delete(child);
                }
                for (final JsonValue requestMap : input) {
                    // A fresh name is generated for every element, including ones then skipped for
                    // not being objects.
                    final String mapNodeName = sanitizeNodeName.getValidNodeName(UUID.randomUUID().toString());
                    // Non-object array elements, and elements for which the sanitizer returns
                    // null, are skipped without error.
                    if ((requestMap instanceof JsonObject) && (mapNodeName != null)) {
                        createMapNode(resolver, (JsonObject) requestMap, maps.getPath(), mapNodeName);
                    }
                }
                if (doSave) {
                    if (resolver.hasChanges()) {
                        resolver.commit();
                    }
                }
            }
        } catch (final PersistenceException e) {
            throw new BACException(ResponseCode.SaveError, e);
        }
    }

    /**
     * Creates an nt:unstructured node at mapsRootPath/name without committing and copies the JSON
     * fields into it through json2Map. A PersistenceException is only logged, so doPostMaps goes
     * on with the remaining maps.
     */
    private void createMapNode(final ResourceResolver resolver, final JsonObject mapJson, final String mapsRootPath,
            final String name) {
        final String path = mapsRootPath + '/' + name;
        try {
            final Resource mapResource = ResourceUtil.getOrCreateResource(resolver, path, JcrConstants.NT_UNSTRUCTURED,
                    "sling:Folder", false);
            final ModifiableValueMap props = mapResource.adaptTo(ModifiableValueMap.class);
            final Map<String, Object> fromJson = json2Map(mapJson);
            props.putAll(fromJson);
            LOG.debug("Created bulk activation map {}", path);
        } catch (final PersistenceException e) {
            LOG.error("Unable to save map node " + path, e);
        }
    }

    /**
     * Wraps ResourceUtil.createUniqueChildName, which throws a checked exception, so it can serve
     * as a BiFunction; on failure it logs and returns null instead of throwing.
     */
    BiFunction<Resource, String, String> uniqueChildNameGenerator = (r, s) -> {
        try {
            return ResourceUtil.createUniqueChildName(r, s);
        } catch (final PersistenceException e) {
            LOG.warn("unable to create unique name", e);
            return null;
        }
    };

    /**
     * Creates a new collection under the root and returns its path. A blank title fails with
     * InvalidData. Every other exception becomes SaveError. The title only shapes the node name,
     * and it is stored only if properties carry it.
     */
    @Override
    public String doPostCollection(final ResourceResolver resolver, final String title,
            final Map<String, Object> properties, final boolean doSave) throws BACException {
        if (StringUtils.isBlank(title)) {
            LOG.warn("Request does not contain Bulk Activation Collection title string.");
            throw new BACException(ResponseCode.InvalidData,
                    "Request does not contain Bulk Activation Collection title string.");
        }
        try {
            final Resource rootResource = getOrCreateRootResource(resolver);
            // The name base is the title lowercased with spaces and slashes turned into hyphens, for
            // example "My Maps" becomes "my-maps". createUniqueChildName picks a variant if that name
            // is already taken under the root.
            final String name = uniqueChildNameGenerator.apply(rootResource,
                    title.toLowerCase().replace(' ', '-').replace('/', '-'));
            // The root is created with auto-commit, but the collection and its jcr:content below
            // are only staged until doSave commits them.
            final String path = rootResource.getPath() + '/' + name;
            LOG.debug("Creating new Bulk Activation {}", path);
            // The collection node itself is created as the intermediate sling:Folder, and its
            // jcr:content as nt:unstructured.
            final Resource content = ResourceUtil.getOrCreateResource(resolver,
                    path + '/' + JcrConstants.JCR_CONTENT, JcrConstants.NT_UNSTRUCTURED, "sling:Folder",
                    false);
            final ModifiableValueMap props = content.adaptTo(ModifiableValueMap.class);
            props.putAll(properties); // TODO: deal with empty properties being posted?
            if (doSave) {
                resolver.commit();
            }
            return path;
        } catch (final Exception e) {
            throw new BACException(ResponseCode.SaveError, e);
        }
    }

    /**
     * Returns the jcr:content properties as a read-only ValueMap after the same existence checks
     * as the other readers.
     */
    @Override
    public ValueMap doGetProperties(final ResourceResolver resolver, final String path) throws BACException {
        final Resource resource = resolver.getResource(path);
        if (resource == null) {
            throw new BACException(ResponseCode.NotFound, "Unable to find Bulk Activation Collection " + path);
        }
        final Resource content = resource.getChild(JcrConstants.JCR_CONTENT);
        if (content == null) {
            LOG.error("Bulk Activation Collection " + path + " does not have jcr:content child node.");
            throw new BACException(ResponseCode.NotFound,
                    "Bulk Activation Collection " + path + " does not have jcr:content child node.");
        }
        return content.getValueMap();
    }

    /**
     * Reads the properties of the collection node itself, not of jcr:content. It keeps only keys
     * not starting with jcr or sling and turns Calendar values into ISO offset date-time strings.
     */
    @Override
    public JsonObject doGetAuditLogInfo(final ResourceResolver resolver, final String path) throws BACException {
        final Resource resource = resolver.getResource(path);
        if (resource == null) {
            throw new BACException(ResponseCode.NotFound, "Unable to find Bulk Activation Collection " + path);
        }
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        final ValueMap props = resource.adaptTo(ValueMap.class);
        props.forEach((k, v) -> {
            // TODO: do we need to be this picky?
            if (!k.startsWith("jcr") && !k.startsWith("sling") && !k.equals("jcr:data")) {
                if (v instanceof Calendar) {
                    final Calendar c = (Calendar) v;
                    final ZonedDateTime atZone = c.toInstant().atZone(c.getTimeZone().toZoneId());
                    builder.add(k, atZone.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                } else {
                    // Every value that is not a Calendar is cast to String before it is added.
                    builder.add(k, (String) v);
                }
            }
        });
        return builder.build();
    }

    /**
     * Builds one JSON object per map node, with path and parsed languages. When the target map
     * exists, uuid and title are added too.
     */
    @Override
    public JsonArray doGetMaps(final ResourceResolver resolver, final String path) throws BACException {
        final Resource resource = resolver.getResource(path);
        if (resource == null) {
            throw new BACException(ResponseCode.NotFound, "Unable to find Bulk Activation Collection " + path);
        }
        final Resource content = resource.getChild(JcrConstants.JCR_CONTENT);
        if (content == null) {
            LOG.error("Bulk Activation Collection " + path + " does not have jcr:content child node.");
            throw new BACException(ResponseCode.NotFound,
                    "Bulk Activation Collection " + path + " does not have jcr:content child node.");
        }
        final Resource mapsResource = content.getChild(MAPS_NODE);
        final JsonArrayBuilder mapsArrayBuilder = Json.createArrayBuilder();
        if (mapsResource != null) {
            for (final Resource nextMapResource : mapsResource.getChildren()) {
                final JsonObjectBuilder builder = Json.createObjectBuilder();
                final ValueMap valueMap = nextMapResource.adaptTo(ValueMap.class);
                final String nextMapPath = valueMap.get("path", String.class);
                Resource target = resolver.getResource(nextMapPath);
                if (target != null) {
                    ValueMap targetProps = target.adaptTo(ValueMap.class);
                    final String uuidOfMap = targetProps.get(JcrConstants.JCR_UUID, "");
                    builder.add("uuid", uuidOfMap);

                    // fmditaTitle is read from the target's jcr:content when present, otherwise
                    // from the target node itself.
                    if (target.getChild(JcrConstants.JCR_CONTENT) != null) {
                        target = target.getChild(JcrConstants.JCR_CONTENT);
                    }
                    targetProps = target.adaptTo(ValueMap.class);
                    // defaultIfEmpty falls back to the last path segment when fmditaTitle is null
                    // or empty: "/content/dita/guide.ditamap" yields "guide.ditamap".
                    final String targetTitle = StringUtils.defaultIfEmpty(targetProps.get("fmditaTitle", String.class),
                            StringUtils.substringAfterLast(nextMapPath, "/"));

                    builder.add("title", targetTitle);
                }
                // Defaults to "{}" so a map node without languages still yields an empty object;
                // readObject requires the stored text to be a JSON object.
                final String languages = valueMap.get("languages", "{}");
                builder.add("path", nextMapPath);
                try (JsonReader reader = Json.createReader(new StringReader(languages))) {
                    builder.add("languages", reader.readObject());
                }
                mapsArrayBuilder.add(builder);
            }
        }
        return mapsArrayBuilder.build();
    }

    /**
     * Uses historyLoader in full mode, so every run of every preset is listed, not just the
     * newest.
     */
    @Override
    public JsonObject doGetHistory(final ResourceResolver resolver, final String path) throws BACException {
        final Resource resource = resolver.getResource(path);
        if (resource == null) {
            throw new BACException(ResponseCode.NotFound, "Unable to find Bulk Activation Collection " + path);
        }
        final Resource content = resource.getChild(JcrConstants.JCR_CONTENT);
        if (content == null) {
            LOG.error("Bulk Activation Collection " + path + " does not have jcr:content child node.");
            throw new BACException(ResponseCode.NotFound,
                    "Bulk Activation Collection " + path + " does not have jcr:content child node.");
        }
        return historyLoader(resolver, resource, content, true).build();
    }

    /**
     * Lists every direct child of the root that has jcr:content, as title (from jcr:title, default
     * empty) and path. Children without jcr:content are skipped.
     */
    @Override
    public JsonArray doGetCollections(final ResourceResolver resolver) {
        try {
            // Creating the root here with auto-commit means even this read can persist a new node.
            final Resource rootResource = getOrCreateRootResource(resolver);
            final JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
            for (final Resource nextCollectionResource : rootResource.getChildren()) {
                final Resource content = nextCollectionResource.getChild(JcrConstants.JCR_CONTENT);
                if (content != null) {
                    final String path = nextCollectionResource.getPath();
                    final String title = content.getValueMap().get(JcrConstants.JCR_TITLE, "");
                    jsonArrayBuilder.add(Json.createObjectBuilder().add("title", title).add("path", path).build());
                }
            }
            return jsonArrayBuilder.build();
        } catch (final PersistenceException e) {
            throw new BACException(ResponseCode.SaveError, e);
        }
    }

    /**
     * Root gets sling:OrderedFolder, any missing ancestors sling:Folder, and autoCommit true
     * commits them at once.
     */
    private Resource getOrCreateRootResource(final ResourceResolver resolver) throws PersistenceException {
        return ResourceUtil.getOrCreateResource(resolver, COLLECTIONS_ROOT_PATH,
                "sling:OrderedFolder", "sling:Folder", true);
    }

    /**
     * Flattens a JSON object into string properties. String values are stored unquoted; numbers,
     * booleans, nulls, arrays and objects are stored as their JSON text. For example
     * {"title":"A","languages":{...}} stores jcr:title "A" and languages as a JSON string, which
     * doGetMaps and historyLoader parse back.
     */
    private Map<String, Object> json2Map(final JsonObject json) {
        final Map<String, Object> response = new HashMap<>();
        for (final String key : json.keySet()) {
            final JsonValue val = json.get(key);
            String strVal = val.toString();
            final JsonValue.ValueType valueType = val.getValueType();
            // toString on a JSON string keeps its quotes, so "A" would be saved with the quote
            // characters; getString returns the bare text.
            if (JsonValue.ValueType.STRING.equals(valueType)) {
                strVal = json.getString(key);
            }
            LOG.debug("Saving {} property: {}", key, strVal);
            // Only the key "title" is renamed, to jcr:title; all other keys are stored under their
            // JSON names.
            if (key.equals("title")) {
                response.put(JcrConstants.JCR_TITLE, strVal);
            } else {
                response.put(key, strVal);
            }
        }
        return response;
    }

    /**
     * SCR bind method for the sanitizeNodeName reference.
     */
    protected void bindSanitizeNodeName(final SanitizeNodeName sanitizeNodeName) {
        this.sanitizeNodeName = sanitizeNodeName;
    }

    protected void unbindSanitizeNodeName(final SanitizeNodeName sanitizeNodeName) {
        // Clears the field only when the instance being unbound is the one held, so unbinding an
        // old service cannot wipe a newer binding.
        if (this.sanitizeNodeName == sanitizeNodeName) {
            this.sanitizeNodeName = null;
        }
    }
}
