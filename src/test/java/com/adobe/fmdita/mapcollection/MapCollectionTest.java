/*
 * JUnit tests for the map collection service on a fresh in-memory Oak repository per test. Setup
 * starts the components and seeds two maps, a.ditamap with an fmditaTitle and b.ditamap without,
 * which most tests put into a collection through collectionWithEntries. The tests cover creation
 * and read-back, skipping entries whose map is missing, editing and removal, deletion and workflow
 * generation, checking generate through the workflows its WorkflowSession recorded.
 */
package com.adobe.fmdita.mapcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.fmdita.service.MapCollection;
import com.adobe.fmdita.service.MapCollectionEntry;
import com.adobe.fmdita.service.MapCollectionManager;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Session;

import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.junit.SlingContext;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class MapCollectionTest
{
	@Rule
	public SlingContext context = new SlingContext(ResourceResolverType.JCR_OAK);

	private MapCollectionManager manager;
	private Session session;

	@Before
	public void start() throws Exception
	{
		MockHost.start(context.bundleContext());
		manager = context.getService(MapCollectionManager.class);
		// The tests work through the JCR session under the context's resource resolver, the same
		// one the content builder writes through.
		session = context.resourceResolver().adaptTo(Session.class);
		context.create().resource("/content/a.ditamap/jcr:content", "fmditaTitle", "Map A");
		context.create().resource("/content/b.ditamap/jcr:content");
	}

	/**
	 * Creates and saves a collection titled Docs whose entries each get presets pdf and html5,
	 * then reloads it by ID so tests see what was stored rather than the in-memory object.
	 */
	private MapCollection collectionWithEntries(String... sources) throws Exception
	{
		String id = manager.createMapCollection(session, "Docs", "/thumb.png");
		MapCollection collection = manager.getMapCollection(session, id);
		for (String source : sources)
		{
			MapCollectionEntry entry = manager.createMapCollectionEntry(source, "Entry");
			entry.getPresets().addAll(Arrays.asList("pdf", "html5"));
			collection.addEntry(entry);
		}
		collection.save(session);
		session.save();
		return manager.getMapCollection(session, id);
	}

	@Test
	public void activationCreatesTheCollectionsRoot() throws Exception
	{
		// Component activation alone must create the root, before any collection exists.
		assertTrue(session.nodeExists(MapCollectionManagerImpl.getCollectionsRoot()));
	}

	@Test
	public void createdCollectionReadsBackWithItsEntries() throws Exception
	{
		MapCollection collection = collectionWithEntries("/content/a.ditamap", "/content/b.ditamap");
		assertEquals("Docs", collection.getTitle());
		assertEquals("/thumb.png", collection.getThumbnail());
		assertEquals(2, collection.getEntries().size());
		MapCollectionEntry entry = collection.getEntries().get(0);
		assertEquals("/content/a.ditamap", entry.getSource());
		assertEquals("Entry", entry.getTitle());
		// presets are stored with a leading '|', which reads back as a blank first preset
		assertEquals(Arrays.asList("", "pdf", "html5"), entry.getPresets());
		// mapTitle comes from the map node: a.ditamap's fmditaTitle, and for b.ditamap, which has
		// none, its node name.
		assertEquals("Map A", ((MapCollectionEntryImpl) entry).mapTitle);
		assertEquals("b.ditamap", ((MapCollectionEntryImpl) collection.getEntries().get(1)).mapTitle);
	}

	@Test
	public void entryWhoseMapIsMissingIsSkipped() throws Exception
	{
		MapCollection collection = collectionWithEntries("/content/a.ditamap", "/content/missing.ditamap");
		// The entry for a map that doesn't exist is left out on reload rather than failing the
		// whole collection.
		assertEquals(1, collection.getEntries().size());
		assertEquals("/content/a.ditamap", collection.getEntries().get(0).getSource());
	}

	@Test
	public void editedCollectionSavesAndReadsBack() throws Exception
	{
		MapCollection collection = collectionWithEntries("/content/a.ditamap");
		String firstID = collection.getEntries().get(0).getID();
		collection.setTitle("Renamed");
		collection.setThumbnail("/other.png");
		// Added in memory only; the save call below writes it.
		collection.addEntry(manager.createMapCollectionEntry("/content/a.ditamap", "Unsaved"));
		// Added with its own save, so getEntry finds it straight away by the returned ID.
		String addedID = collection.addAndSaveEntry(session, manager.createMapCollectionEntry("/content/b.ditamap", "B"));
		assertEquals("B", collection.getEntry(addedID).getTitle());
		// Removes the first saved entry by ID before save, freeing its node name.
		collection.removeEntry(session, firstID);
		collection.save(session);
		session.save();

		// The collection ID is its path relative to the collections root, so the root's length
		// plus one for the slash is cut off.
		MapCollection readBack = manager.getMapCollection(session, collection.getCollectionPath().substring(
				MapCollectionManagerImpl.getCollectionsRoot().length() + 1));
		assertEquals("Renamed", readBack.getTitle());
		assertEquals("/other.png", readBack.getThumbnail());
		// Two entries remain: the one added and saved, and the one added in memory, after the
		// first was removed.
		assertEquals(2, readBack.getEntries().size());
		assertEquals("/content/b.ditamap", readBack.getEntry(addedID).getSource());
		// the removed entry's node name is free again, and the unsaved entry takes it
		assertEquals("Unsaved", readBack.getEntry(firstID).getTitle());
	}

	@Test
	public void deletedCollectionIsGoneAndAnUnknownIDThrows() throws Exception
	{
		String id = manager.createMapCollection(session, "Docs", "/thumb.png");
		session.save();
		manager.deleteMapCollection(session, id);
		session.save();
		assertFalse(session.nodeExists(MapCollectionManagerImpl.getCollectionsRoot() + "/" + id));
		try
		{
			// Deleting again must throw PathNotFoundException; the AssertionError after a normal
			// return is not caught, so the test fails then.
			manager.deleteMapCollection(session, id);
			throw new AssertionError("an unknown ID must throw");
		}
		catch (PathNotFoundException expected)
		{
		}
	}

	@Test
	public void generateStartsOneWorkflowPerNonBlankPreset() throws Exception
	{
		MapCollection collection = collectionWithEntries("/content/a.ditamap", "/content/b.ditamap");
		WorkflowSession wfSession = new WorkflowSession(session);
		collection.generate(wfSession, Collections.<String>emptyList());

		List<Map.Entry<WorkflowModel, WorkflowData>> started = wfSession.getStartedWorkflows();
		// Two entries whose stored presets read back as "", pdf and html5 give two workflows each,
		// 2 × 2 = 4, since the blank preset starts none.
		assertEquals(4, started.size());
		// The model ID is the runtime models root plus the publish model path.
		assertEquals("/var/workflow/models/publishditamap", started.get(0).getKey().getId());
		// Index 1 is a.ditamap's second workflow, for html5, so entries run in order and presets
		// in list order.
		WorkflowData data = started.get(1).getValue();
		assertEquals("/content/a.ditamap", data.getPayload());
		assertEquals("GENERATEOUTPUT", data.getMetaDataMap().get("operation"));
		assertEquals("html5", data.getMetaDataMap().get("outputName"));
		// The history node is found through the path in the workflow's metadata and must already
		// hold the map, preset and start time.
		Node history = session.getNode((String) data.getMetaDataMap().get("outputHistoryPath"));
		assertEquals("/content/a.ditamap", history.getProperty("mapPath").getString());
		assertEquals("html5", history.getProperty("preset").getString());
		assertTrue(history.hasProperty("statusDate"));
	}

	@Test
	public void generateRunsOnlyTheSelectedEntries() throws Exception
	{
		MapCollection collection = collectionWithEntries("/content/a.ditamap", "/content/b.ditamap");
		WorkflowSession wfSession = new WorkflowSession(session);
		// Selecting only the second entry's ID yields just its two presets, with no workflow for
		// a.ditamap.
		collection.generate(wfSession, Collections.singletonList(collection.getEntries().get(1).getID()));
		assertEquals(2, wfSession.getStartedWorkflows().size());
		assertEquals("/content/b.ditamap", wfSession.getStartedWorkflows().get(0).getValue().getPayload());
	}
}
