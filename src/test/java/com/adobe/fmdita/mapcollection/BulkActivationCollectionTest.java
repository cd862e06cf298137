/*
 * JUnit tests that drive the bulk activation collection service through a Sling context on an
 * in-memory Oak repository. Each test starts the components, creates one collection titled My Maps
 * and checks one behaviour: listing and path naming, refusals with their response codes, property
 * merging, map replacement and titles, full and quick history, history deletion, audit info and
 * collection deletion. The manager and resolver fields are filled by collection() and live for one
 * test only, since JUnit builds a new instance for every test method.
 */
package com.adobe.fmdita.mapcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.exception.BACException;
import com.adobe.fmdita.exception.BACException.ResponseCode;
import com.adobe.fmdita.service.BulkActivationCollectionManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.junit.SlingContext;
import org.junit.Rule;
import org.junit.Test;

public class BulkActivationCollectionTest
{
	/**
	 * A fresh JCR_OAK context per test gives each test its own repository, so the fixed collection
	 * path never collides between tests.
	 */
	@Rule
	public SlingContext context = new SlingContext(ResourceResolverType.JCR_OAK);

	private BulkActivationCollectionManager manager;
	private ResourceResolver resolver;

	/**
	 * Registers the components before the first collection is made; tests that register their own
	 * manager call collection() alone instead.
	 */
	private String start()
	{
		MockHost.start(context.bundleContext());
		return collection();
	}

	private String collection()
	{
		// The manager is looked up on every call, so one registered just before by the test is the
		// one used.
		manager = context.getService(BulkActivationCollectionManager.class);
		resolver = context.resourceResolver();
		// The owner property is there so later checks can show that setting other properties keeps
		// it.
		return manager.doPostCollection(resolver, "My Maps", props("jcr:title", "My Maps", "owner", "me"), true);
	}

	/**
	 * Pairs arguments as key, value, key, value; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key and a non-string key fails the cast.
	 */
	private static Map<String, Object> props(Object... keysAndValues)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/**
	 * Builds the request body doPostMaps takes: one object per path with an English language entry
	 * pointing back at the same path, as {path: p, languages: {en: {path: p}}}.
	 */
	private static JsonArray maps(String... paths)
	{
		JsonArrayBuilder array = Json.createArrayBuilder();
		for (String path : paths)
			array.add(Json.createObjectBuilder().add("path", path)
					.add("languages", Json.createObjectBuilder().add("en", Json.createObjectBuilder().add("path", path))));
		return array.build();
	}

	/**
	 * Passes only when the call throws BACException with the given code; a normal return throws
	 * AssertionError, which the catch lets through because it is not a BACException.
	 */
	private static void assertRefused(ResponseCode code, Runnable call)
	{
		try
		{
			call.run();
			throw new AssertionError("expected " + code);
		}
		catch (BACException ex)
		{
			assertEquals(code, ex.getResponseCode());
		}
	}

	@Test
	public void createdCollectionIsListed()
	{
		String path = start();
		// The title becomes the last path segment in lower case, with the space turned into a
		// hyphen.
		assertEquals("/var/dxml/bulkactivationcollections/my-maps", path);
		JsonObject listed = manager.doGetCollections(resolver).getJsonObject(0);
		assertEquals("My Maps", listed.getString("title"));
		assertEquals(path, listed.getString("path"));
		// A slash in the title is also turned into a hyphen instead of making a deeper path.
		assertEquals("/var/dxml/bulkactivationcollections/maps-2026", manager.doPostCollection(resolver, "Maps/2026", props(), true));
	}

	@Test
	public void blankTitleIsRefused()
	{
		start();
		// A title of only whitespace counts as blank and must be refused as InvalidData.
		assertRefused(ResponseCode.InvalidData, () -> manager.doPostCollection(resolver, " ", props(), true));
	}

	@Test
	public void propertiesMergeAndUnknownCollectionsAreRefused()
	{
		String path = start();
		// Only status is passed, so the reads that follow show the owner set at creation survived
		// the update.
		manager.setCollectionProperties(resolver, path, props("status", "done"), true);
		assertEquals("me", manager.doGetProperties(resolver, path).get("owner", String.class));
		assertEquals("done", manager.doGetProperties(resolver, path).get("status", String.class));

		assertRefused(ResponseCode.NotFound, () -> manager.setCollectionProperties(resolver, "/missing", props(), true));
		// A resource under the collections root that doPostCollection did not make is not treated
		// as a collection, so reading its properties reports NotFound.
		context.create().resource("/var/dxml/bulkactivationcollections/bare");
		assertRefused(ResponseCode.NotFound, () -> manager.doGetProperties(resolver, "/var/dxml/bulkactivationcollections/bare"));
	}

	@Test
	public void postedMapsReplaceTheOldOnesAndReadBack()
	{
		String path = start();
		context.create().resource("/content/a.ditamap/jcr:content", "fmditaTitle", "Map A");
		context.create().resource("/content/b.ditamap");
		// Posting twice checks replacement: old.ditamap must be gone after the second post,
		// leaving exactly the two new maps.
		manager.doPostMaps(resolver, path, maps("/content/old.ditamap"), true);
		manager.doPostMaps(resolver, path, maps("/content/a.ditamap", "/content/b.ditamap"), true);

		JsonArray read = manager.doGetMaps(resolver, path);
		assertEquals(2, read.size());
		Map<String, JsonObject> byPath = new HashMap<String, JsonObject>();
		// Indexes the result by path so the test does not depend on the order the maps are read
		// back in.
		read.forEach(map -> byPath.put(((JsonObject) map).getString("path"), (JsonObject) map));
		assertEquals("Map A", byPath.get("/content/a.ditamap").getString("title"));
		// b.ditamap has no fmditaTitle, so its title falls back to the node name.
		assertEquals("b.ditamap", byPath.get("/content/b.ditamap").getString("title"));
		assertEquals("/content/a.ditamap", byPath.get("/content/a.ditamap").getJsonObject("languages")
				.getJsonObject("en").getString("path"));
	}

	@Test
	public void mapsWithoutAValidNodeNameAreNotPosted()
	{
		// A sanitizer that always answers null leaves no map with a node name, so nothing should
		// be stored.
		SanitizeNodeName noName = name -> null;
		context.registerService(SanitizeNodeName.class, noName);
		// Registered without MockHost.start, so this manager has the null-returning sanitizer
		// injected as its reference.
		context.registerInjectActivateService(new BulkActivationCollectionManagerImpl());
		String path = collection();
		manager.doPostMaps(resolver, path, maps("/content/a.ditamap"), true);
		assertEquals(0, manager.doGetMaps(resolver, path).size());
	}

	@Test
	public void historyKeepsEveryRunAndQuickHistoryTheNewestPerPreset() throws Exception
	{
		String path = start();
		Calendar modified = Calendar.getInstance();
		// Only a.ditamap gets a modification date, so b.ditamap can be checked to report it as
		// JSON null.
		context.create().resource("/content/a.ditamap/jcr:content", "jcr:lastModified", modified);
		context.create().resource("/content/b.ditamap/jcr:content");
		manager.doPostMaps(resolver, path, maps("/content/a.ditamap", "/content/b.ditamap"), true);
		// The first run gives no status; the loop below expects it to read back as Successful.
		String first = manager.doAddHistoryEntry(resolver, path, props("mapPath", "/content/a.ditamap", "preset", "pdf"), true);
		String second = manager.doAddHistoryEntry(resolver, path,
				props("mapPath", "/content/a.ditamap", "preset", "pdf", "status", "Failed"), true);

		JsonObject all = manager.doGetHistory(resolver, path);
		// Full history keeps both pdf runs of a.ditamap in the same preset array.
		assertEquals(2, all.getJsonObject("/content/a.ditamap").getJsonObject("presets").getJsonArray("pdf").size());
		assertEquals(JsonValue.NULL, all.getJsonObject("/content/b.ditamap").get("lastModified"));
		// A map with no runs still appears, with an empty presets object.
		assertEquals(0, all.getJsonObject("/content/b.ditamap").getJsonObject("presets").size());

		// whichever run is read first, quick history keeps the newest one alone
		for (String newest : Arrays.asList(first, second))
		{
			Calendar later = Calendar.getInstance();
			later.add(Calendar.HOUR, 1);
			// Pushes this run's statusDate an hour ahead so it is the newest; on the second pass,
			// second gets a later time than first got on the first pass, so the newest switches.
			resolver.getResource(newest).adaptTo(ModifiableValueMap.class).put("statusDate", later);
			// Persists the new date before the service reads history.
			resolver.commit();
			JsonObject map = manager.doGetQuickHistory(resolver, path).getJsonObject("/content/a.ditamap");
			assertNotNull(map.getString("lastModified"));
			JsonArray runs = map.getJsonObject("presets").getJsonArray("pdf");
			assertEquals(1, runs.size());
			assertEquals(newest, runs.getJsonObject(0).getString("logPath"));
			// The expected status follows which run was made newest: first had no status and reads
			// as Successful, second was Failed.
			assertEquals(newest.equals(first) ? "Successful" : "Failed", runs.getJsonObject(0).getString("status"));
		}
	}

	@Test
	public void deleteHistoryLeavesPathsOutsideTheCollectionsHistory()
	{
		String path = start();
		String run = manager.doAddHistoryEntry(resolver, path, props("mapPath", "/content/a.ditamap", "preset", "pdf"), true);
		context.create().resource("/content/other");
		// /content/other exists but lies outside the collection's history, so it must be left in
		// place even though it is listed for deletion.
		manager.doDeleteHistory(resolver, path, new HashSet<String>(Arrays.asList(run, "/content/other")), true);
		assertNull(resolver.getResource(run));
		assertNotNull(resolver.getResource("/content/other"));
	}

	@Test
	public void auditLogInfoLeavesOutJcrAndSlingKeysAndWritesDatesWithTheirOffset() throws Exception
	{
		String path = start();
		Calendar activated = new GregorianCalendar(TimeZone.getTimeZone("GMT+02:00"));
		// clear() drops the fields of the current time, so only the fields set next count and the
		// milliseconds are zero.
		activated.clear();
		activated.set(2026, Calendar.JANUARY, 2, 3, 4, 5);
		resolver.getResource(path).adaptTo(ModifiableValueMap.class)
				.putAll(props("lastActivatedBy", "admin", "lastActivated", activated, "sling:note", "x"));
		resolver.commit();

		JsonObject info = manager.doGetAuditLogInfo(resolver, path);
		assertEquals("admin", info.getString("lastActivatedBy"));
		// The date keeps the calendar's own +02:00 offset rather than being converted to UTC.
		assertEquals("2026-01-02T03:04:05+02:00", info.getString("lastActivated"));
		assertFalse(info.containsKey("sling:note"));
		assertFalse(info.containsKey("jcr:primaryType"));
	}

	@Test
	public void deletedCollectionsAreGoneAndMissingPathsSkipped()
	{
		String path = start();
		// /missing comes first, checking that an unknown path is skipped rather than stopping the
		// rest of the batch.
		manager.doDeleteCollections(resolver, new String[] { "/missing", path }, true);
		assertNull(resolver.getResource(path));
		// An empty listing shows the deleted collection was the only one.
		assertTrue(manager.doGetCollections(resolver).isEmpty());
	}
}
