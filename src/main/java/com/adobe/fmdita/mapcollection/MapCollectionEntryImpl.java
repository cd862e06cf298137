/*
 * Holds one entry of a map collection: a source map path, a title, the source document's title and
 * a list of output preset names, read from or written to a child node of the collection. The
 * node-reading constructor loads all of these, while the empty constructor leaves the ID unset so
 * that save() creates a new uniquely named node and records its name as the ID. Presets are stored
 * in one "activePresets" property as '|'-separated names.
 */
package com.adobe.fmdita.mapcollection;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.service.MapCollectionEntry;
import com.day.cq.commons.jcr.JcrUtil;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapCollectionEntryImpl implements MapCollectionEntry
{
	protected static final Logger log = LoggerFactory.getLogger(MapCollectionEntryImpl.class);

	@Expose protected String source;
	@Expose protected String title;
	@Expose protected String mapTitle;
	@Expose protected String entryID;
	@Expose protected List<String> activePresets;

	/**
	 * Throws if the node lacks "source" or if no node exists at that source path, so callers must
	 * handle entries that point at missing maps.
	 */
	public MapCollectionEntryImpl(Session session, Node entryNode) throws RepositoryException
	{
		this.entryID = entryNode.getName();
		this.source = entryNode.getProperty("source").getString();
		this.title = NodeUtils.getStringProperty(entryNode, "jcr:title", "");
		this.mapTitle = FileUtils.getDocumentTitle(session.getNode(this.source)); 
		String presetsValue = NodeUtils.getStringProperty(entryNode, "activePresets", "");
		// Java's split keeps leading empty strings: "|pdf|html" becomes ["", "pdf", "html"], and
		// an absent property gives [""]. The list is a mutable copy, so presets can be added or
		// removed later.
		this.activePresets = new LinkedList<String>(Arrays.asList(presetsValue.split("\\|"))); 
	}

	public MapCollectionEntryImpl()
	{
		// Construct an empty entry; source and title are set afterwards
		this.activePresets = new ArrayList<String>();
	}

	@Override
	public List<String> getPresets()
	{
		return this.activePresets;
	}

	@Override
	public String getSource() 
	{
		return this.source;
	}

	@Override
	public void setSource(String source) 
	{
		this.source = source;
	}

	public String getTitle() 
	{
		return this.title;
	}

	@Override
	public void setTitle(String title) 
	{
		this.title = title;
	}
	
	@Override
	public String getID()
	{
		return this.entryID;
	}

	@Override
	public String save(Node parentNode) throws RepositoryException 
	{
		Node entryNode;
		// An entry built without a node has no ID; a null or empty ID gets a fresh node named from
		// the "entry" hint, and that node's name becomes the ID returned below.
		if (this.entryID == null || this.entryID.isEmpty()) 
		{
			// Create new collection entry node 
			entryNode = JcrUtil.createUniqueNode(parentNode, "entry", "nt:unstructured", parentNode.getSession());
			this.entryID = entryNode.getName();
		}
		else 
			entryNode = parentNode.hasNode(this.entryID) ? parentNode.getNode(this.entryID) : parentNode.addNode(this.entryID);
		entryNode.setProperty("source", this.source);
		entryNode.setProperty("jcr:title", this.title);
		// Every element is prefixed with '|', which generate() copes with by skipping blank
		// presets. Blank elements, such as the one a loaded entry starts with, are not written.
		String presetsValue = this.activePresets.stream().filter(preset -> !preset.isEmpty()).reduce("", (joined, preset) -> joined + "|" + preset);
		// Nothing here saves the session; the caller must persist the changes.
		entryNode.setProperty("activePresets", presetsValue);

		return this.getID();
	}

	@Override
	public String save(Session session, String parentNodePath) throws RepositoryException 
	{
		return this.save(session.getNode(parentNodePath));
	}
}
