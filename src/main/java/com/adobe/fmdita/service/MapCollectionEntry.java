/*
 * One map in a collection: its source path, title, ID and a preset list callers fill in place,
 * written under a parent node given directly or by path.
 */
package com.adobe.fmdita.service;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface MapCollectionEntry
{
	List<String> getPresets();

	String getSource();

	void setSource(String source);

	String getTitle();

	void setTitle(String title);

	String getID();

	String save(Node parentNode) throws RepositoryException;

	String save(Session session, String parentNodePath) throws RepositoryException;
}
