/*
 * Seeds two referenceable maps with titles and modification dates, builds a map collection with
 * two entries and reads it back, runs generate and prints each started workflow with its history
 * node, then creates a bulk activation collection, posts both maps, adds one history run and
 * prints the listing, maps and quick history.
 */
package com.adobe.fmdita.mapcollection;

import com.adobe.fmdita.service.BulkActivationCollectionManager;
import com.adobe.fmdita.service.MapCollection;
import com.adobe.fmdita.service.MapCollectionEntry;
import com.adobe.fmdita.service.MapCollectionManager;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.json.Json;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.osgi.framework.BundleContext;

/**
 * Does the host's part once: starts the components on a mock OSGi host over an in-memory Oak
 * repository, then calls them as the host's other code would and prints what comes back.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		BundleContext context = MockOsgi.newBundleContext();
		// Created on the same context before MockHost.start, whose components expect a
		// SlingRepository to be registered there already.
		ResourceResolver resolver = MockSling.newResourceResolver(ResourceResolverType.JCR_OAK, context);
		MockHost.start(context);
		MapCollectionManager mapCollections = context.getService(context.getServiceReference(MapCollectionManager.class));
		BulkActivationCollectionManager bulkActivation = context.getService(
				context.getServiceReference(BulkActivationCollectionManager.class));
		// One session, adapted from the resolver, serves both the raw node setup and the map
		// collection calls, so each sees the other's changes.
		Session session = resolver.adaptTo(Session.class);

		Node folder = session.getRootNode().addNode("content").addNode("dita");
		for (String name : new String[] { "guide", "reference" })
		{
			Node map = folder.addNode(name + ".ditamap");
			// The mixin makes each map referenceable, so the repository gives it a jcr:uuid.
			map.addMixin("mix:referenceable");
			Node content = map.addNode("jcr:content");
			// fmditaTitle and jcr:lastModified are what the collections read back as map titles
			// and modification dates.
			content.setProperty("fmditaTitle", "The " + name);
			content.setProperty("jcr:lastModified", Calendar.getInstance());
		}
		// Persists the seeded maps before any service reads them.
		session.save();

		// Map collection: create, fill, save and read back
		String id = mapCollections.createMapCollection(session, "Product docs", "/content/dam/thumb.png");
		MapCollection collection = mapCollections.getMapCollection(session, id);
		MapCollectionEntry guide = mapCollections.createMapCollectionEntry("/content/dita/guide.ditamap", "Guide");
		// Presets are added straight onto the list the entry returns.
		guide.getPresets().add("pdf");
		guide.getPresets().add("aemsite");
		collection.addEntry(guide);
		MapCollectionEntry reference = mapCollections.createMapCollectionEntry("/content/dita/reference.ditamap", "Reference");
		reference.getPresets().add("html5");
		collection.addEntry(reference);
		// save(session) writes the collection into the session and session.save persists it, so
		// the reload below reads what was stored.
		collection.save(session);
		session.save();
		collection = mapCollections.getMapCollection(session, id);
		System.out.println("Map collection " + id + " read back:");
		// Only fields marked @Expose are printed, so the JSON shows just what the implementation
		// chooses to expose.
		System.out.println(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create().toJson(collection));

		// Output generation through the workflow stand-in
		WorkflowSession wfSession = new WorkflowSession(session);
		// An empty selection generates every entry, one workflow per non-blank preset: two for
		// guide and one for reference, three in all.
		collection.generate(wfSession, Collections.<String>emptyList());
		for (Map.Entry<WorkflowModel, WorkflowData> started : wfSession.getStartedWorkflows())
		{
			WorkflowData data = started.getValue();
			System.out.println("Workflow started: model " + started.getKey().getId() + ", payload " + data.getPayload()
					+ ", metadata " + data.getMetaDataMap());
			// Each workflow's metadata names the history node that generate created for it,
			// already holding map, preset, status and time.
			Node history = session.getNode((String) data.getMetaDataMap().get("outputHistoryPath"));
			System.out.println("  history node: mapPath=" + history.getProperty("mapPath").getString() + ", preset="
					+ history.getProperty("preset").getString() + ", status=" + history.getProperty("status").getString()
					+ ", statusDate=" + history.getProperty("statusDate").getString());
		}

		// Bulk activation collection with both maps and one history run
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("jcr:title", "Release maps");
		// The title is given both as the argument and as jcr:title in the properties.
		String path = bulkActivation.doPostCollection(resolver, "Release maps", properties, true);
		// Each map is posted with one English language entry pointing at itself, the shape
		// doPostMaps expects.
		bulkActivation.doPostMaps(resolver, path, Json.createArrayBuilder()
				.add(Json.createObjectBuilder().add("path", "/content/dita/guide.ditamap")
						.add("languages", Json.createObjectBuilder().add("en", Json.createObjectBuilder().add("path", "/content/dita/guide.ditamap"))))
				.add(Json.createObjectBuilder().add("path", "/content/dita/reference.ditamap")
						.add("languages", Json.createObjectBuilder().add("en", Json.createObjectBuilder().add("path", "/content/dita/reference.ditamap"))))
				.build(), true);
		Map<String, Object> run = new HashMap<String, Object>();
		run.put("mapPath", "/content/dita/guide.ditamap");
		run.put("preset", "pdf");
		// Status is given explicitly here; the tests show that a run posted without one reads back
		// as Successful.
		run.put("status", "Successful");
		bulkActivation.doAddHistoryEntry(resolver, path, run, true);
		System.out.println("Bulk activation collection " + path);
		System.out.println("  collections: " + bulkActivation.doGetCollections(resolver));
		System.out.println("  maps: " + bulkActivation.doGetMaps(resolver, path));
		// Quick history shows only the newest run per preset for each map.
		System.out.println("  quick history: " + bulkActivation.doGetQuickHistory(resolver, path));
		// The mock host leaves a non-daemon timer thread running
		System.exit(0);
	}
}
