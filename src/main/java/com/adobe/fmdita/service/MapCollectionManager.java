/*
 * Entry point for map collections: creates, loads and deletes them by ID within a caller's
 * session, and makes new entries to add to them.
 */
package com.adobe.fmdita.service;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface MapCollectionManager
{
	MapCollection getMapCollection(Session session, String collectionId) throws RepositoryException;

	String createMapCollection(Session session, String title, String thumbnailPath) throws RepositoryException;

	void deleteMapCollection(Session session, String collectionId) throws RepositoryException;

	MapCollectionEntry createMapCollectionEntry(String source, String title);
}
