/*
 * Loads a map collection from its repository node, keeps its title, thumbnail and entries in
 * memory, and writes changes back or starts output generation. The constructor reads each child
 * node as an entry. Later edits reach the repository only through save(), addAndSaveEntry() or
 * removeEntry(), and none of these saves the session, so the caller must. generate() walks the
 * entries and, for every non-blank preset of each chosen entry, creates an output history node and
 * starts the publish workflow for that entry's source map.
 */
package com.adobe.fmdita.mapcollection;

import com.adobe.fmdita.common.AEMVarsImpl;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.service.MapCollection;
import com.adobe.fmdita.service.MapCollectionEntry;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.service.OutputHistory;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import com.google.gson.annotations.Expose;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapCollectionImpl implements MapCollection
{
	protected static final Logger log = LoggerFactory.getLogger(MapCollectionImpl.class);

	@Expose protected String collectionPath;
	@Expose protected String title;
	@Expose protected String thumbnail;
	@Expose protected List<MapCollectionEntry> entries;

	public MapCollectionImpl(Session session, String collectionsRoot, String collectionId) throws RepositoryException
	{
		// Build and save the collection path
		this.collectionPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(collectionsRoot, collectionId));
		// Throws if the collection node does not exist, so no object is built for an unknown ID.
		Node collectionNode = session.getNode(this.collectionPath);

		this.title = NodeUtils.getStringProperty(collectionNode, "jcr:title", "");
		this.thumbnail = NodeUtils.getStringProperty(collectionNode, "thumbnail", "");

		// Read in all the entries for this collection
		entries = new ArrayList<MapCollectionEntry>();
		NodeIterator children = collectionNode.getNodes();
		Node child = null;
		while(children.hasNext())
		{
			// A child that cannot be read as an entry, such as one lacking "source" or pointing at
			// a missing map, is logged and skipped, so the rest of the collection still loads.
			try
			{
				child = children.nextNode();
				entries.add(new MapCollectionEntryImpl(session, child));
			}
			catch (RepositoryException ex) {
				String logMsg = MessageFormat.format("MapCollectionImpl.const(): {0}. Args: {1}",
						ex.getMessage(), (child != null ? child.getName() : "null"));
				log.error(logMsg);
			}
		}
	}

	public String getTitle() 
	{
		return this.title;
	}

	public void setTitle(String title) 
	{
		this.title = title;
	}

	public String getThumbnail() 
	{
		return this.thumbnail;
	}

	public void setThumbnail(String thumbnailPath) 
	{
		this.thumbnail = thumbnailPath;		
	}

	public void addEntry(MapCollectionEntry entry) 
	{
		this.entries.add(entry);			
	}

	/**
	 * Adds the entry in memory and writes its node at once, returning the entry's ID, which is
	 * newly assigned if the entry had none.
	 */
	public String addAndSaveEntry(Session session, MapCollectionEntry entry) throws RepositoryException
	{
		this.entries.add(entry);			
		return entry.save(session, this.collectionPath);
	}

	public List<MapCollectionEntry> getEntries() 
	{
		return this.entries;
	}

	public MapCollectionEntry getEntry(String entryID) 
	{
		// Returns the first entry with a matching ID, or null; Objects.equals lets a null ID match
		// an unsaved entry.
		for (MapCollectionEntry entry : this.entries) 
		{
			if (Objects.equals(entry.getID(), entryID)) 
				return entry;
		}
		return null;
	}

	public void removeEntry(Session session, String entryID) throws RepositoryException 
	{
		// Remove entry from repository
		Node collectionNode = session.getNode(this.collectionPath);
		// The node is removed only if present, and only the first in-memory entry with that ID is
		// dropped.
		if (collectionNode.hasNode(entryID)) 
			collectionNode.getNode(entryID).remove();
		// Remove entry from in-memory representation
		Iterator<MapCollectionEntry> iter = this.entries.iterator();
		while (iter.hasNext()) 
		{
			MapCollectionEntry entry = iter.next();
			if (Objects.equals(entry.getID(), entryID)) 
			{
				iter.remove();
				break;
			}
		}
	}

	public void save(Session session) throws RepositoryException 
	{
		// Save collection metadata
		Node collectionNode = session.getNode(this.collectionPath);
		collectionNode.setProperty("jcr:title", this.title);
		collectionNode.setProperty("thumbnail", this.thumbnail);
		// Save collection entries
		for (MapCollectionEntry entry : entries) 
		{
			// Each entry writes into the collection node, so entries without an ID get fresh nodes
			// here.
			entry.save(collectionNode);
		}
	}

	public String getCollectionPath() { return this.collectionPath; }

	public void generate(WorkflowSession wfSession, List<String> selectedIDs) throws WorkflowException
	{
		OutputHistory outputHistory = (OutputHistory)OSGIServiceUtil.getService(MapCollectionImpl.class, OutputHistory.class);
		// Run through all the ditamaps in the Map Collection
		for (MapCollectionEntry entry : this.entries) 
		{
			// If IDs are specified, run the workflow only on those
			if (!(selectedIDs.isEmpty() || selectedIDs.contains(entry.getID())))
				continue;
			String source = entry.getSource();
			// Run through all the presets in the selected ditamap
			List<String> presets = entry.getPresets();
			for (String preset : presets) 
			{
				// Blank presets, such as the leading "" of a loaded entry, are skipped; for
				// presets ["", "pdf", "html"] two workflows start, each with its own history node.
				if (preset.trim().length() > 0)
				{
					Session session = wfSession.getSession();
					NodeHolder outputHistoryNode = outputHistory.generateOutputHistoryNode(source, new State(session));
					// Populate the history node with output generation data 
					Preset.populateHistoryNode(outputHistoryNode.getJcrNode(), source, preset, true);
					// Now run the workflow
					WorkflowModel wfModel = wfSession.getModel(AEMVarsImpl.getInstance().getWorkflowModel("/models/publishditamap"));
					WorkflowData wfData = wfSession.newWorkflowData("JCR_PATH", source);
					wfData.getMetaDataMap().put("operation", "GENERATEOUTPUT");
					wfData.getMetaDataMap().put("outputName", preset);
					// If the history node's path cannot be read, the error is logged and the
					// workflow still starts without "outputHistoryPath".
					try {
						wfData.getMetaDataMap().put("outputHistoryPath", outputHistoryNode.getJcrNode().getPath());
					} catch (RepositoryException ex) {
						log.error(ex.getMessage(), ex);
					}
					wfSession.startWorkflow(wfModel, wfData);
				}
			}
		}		
	}
}
