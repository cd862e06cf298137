/*
 * Contract for a titled collection of map entries with a thumbnail. addEntry takes no session and
 * the tests follow it with save, while addAndSaveEntry and removeEntry take the session themselves
 * and return or act on an entry ID; generate starts output workflows for the chosen entry IDs.
 */
package com.adobe.fmdita.service;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface MapCollection
{
	String getTitle();

	void setTitle(String title);

	String getThumbnail();

	void setThumbnail(String thumbnailPath);

	void addEntry(MapCollectionEntry entry);

	String addAndSaveEntry(Session session, MapCollectionEntry entry) throws RepositoryException;

	List<MapCollectionEntry> getEntries();

	MapCollectionEntry getEntry(String entryID);

	void removeEntry(Session session, String entryID) throws RepositoryException;

	void save(Session session) throws RepositoryException;

	String getCollectionPath();

	void generate(WorkflowSession wfSession, List<String> selectedIDs) throws WorkflowException;
}
