/*
 * OSGi component that creates, loads and deletes map collections stored as child nodes of a fixed
 * repository root, and builds new unsaved entries. On activation it logs in as a service user,
 * makes sure the root exists and saves that change. The other methods work in the caller's session
 * and do not save it, so the caller must call save() for creations and deletions to persist. A
 * collection's ID is the name of its node, which getMapCollection() uses to rebuild the
 * collection.
 */
package com.adobe.fmdita.mapcollection;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.service.MapCollection;
import com.adobe.fmdita.service.MapCollectionEntry;
import com.adobe.fmdita.service.MapCollectionManager;
import com.day.cq.commons.jcr.JcrUtil;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;

@Component
@Service
public class MapCollectionManagerImpl implements MapCollectionManager 
{
    protected static final String MAPCOLLECTION_NAME_HINT = "collection";

	@Reference
    protected SlingRepository repository;
	
	@Activate
	protected void activate(final ComponentContext ctx) throws ApplicationException 
	{
		// try-with-resources closes the service-user state even when creating the root fails.
		try(ClosableState loggedInState = new ClosableState("fmdita-serviceuser", this.repository, null))
		{
			Session session = loggedInState.getSession();
			// Create collections node if it doesn't already exist 
			if (!session.nodeExists(getCollectionsRoot())) 
				JcrUtil.createPath(getCollectionsRoot(), "sling:OrderedFolder", session);  
			session.save();
		}
		catch (Exception e)
		{
			// Any failure, including a failed login, is wrapped so that activation itself fails.
			throw new ApplicationException("Error: failed to activate Map Collection manager", e);
		}
	}	
	
	public static String getCollectionsRoot() 
	{
		return "/var/dxml/mapcollections";
	}
	
	public MapCollection getMapCollection(Session session, String collectionId) throws RepositoryException 
	{
		return new MapCollectionImpl(session, getCollectionsRoot(), collectionId);
	}

	public String createMapCollection(Session session, String title, String thumbnailPath) throws RepositoryException 
	{
		// Creates the root in the caller's session if it is missing, as activate() does in its own
		// session.
		if (!session.itemExists(getCollectionsRoot())) 
			JcrUtil.createPath(getCollectionsRoot(), "sling:OrderedFolder", session);  			
		Node collectionsRoot = session.getNode(getCollectionsRoot());
		// createUniqueNode picks a free name from the "collection" hint; that name is returned as
		// the collection ID.
		Node collectionNode = JcrUtil.createUniqueNode(collectionsRoot, 
				MAPCOLLECTION_NAME_HINT, "nt:unstructured", session);
		collectionNode.setProperty("jcr:title", title);
		collectionNode.setProperty("thumbnail", thumbnailPath);
		return collectionNode.getName();
	}

	public void deleteMapCollection(Session session, String collectionId) throws RepositoryException 
	{
		Node collectionsRoot = session.getNode(getCollectionsRoot());
		// Throws if no collection has this ID; removing the node also removes all its entry nodes.
		Node collectionNode = collectionsRoot.getNode(collectionId);
		collectionNode.remove();
	}

	public MapCollectionEntry createMapCollectionEntry(String source, String title) 
	{
		// The entry has no ID and no node until it is saved, at which point a new "entry" node is
		// created.
		MapCollectionEntry entry = new MapCollectionEntryImpl();
		entry.setSource(source);	
		entry.setTitle(title);
		return entry;
	}

	protected void bindRepository(SlingRepository repository) 
	{
    	this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository)
    {
    	// Clears the field only when the repository being unbound is the one held, so unbinding
    	// another instance leaves the current one in place.
    	if (this.repository == repository) 
    		this.repository = null;
    }

}
