/*
 * Stand-in for the host's own com.day.cq.commons.jcr.JcrUtil, which no public registry serves.
 * Only the members this project calls; nothing here saves the session.
 */
package com.day.cq.commons.jcr;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class JcrUtil
{
	/** Creates the missing nodes of an absolute path with the given type and returns the last. */
	public static Node createPath(String absolutePath, String nodeType, Session session) throws RepositoryException
	{
		Node node = session.getRootNode();
		for (String name : absolutePath.split("/"))
		{
			if (name.isEmpty())
				continue;
			node = node.hasNode(name) ? node.getNode(name) : node.addNode(name, nodeType);
		}
		return node;
	}

	/** Adds a child whose name, built from the hint, no sibling has yet. */
	public static Node createUniqueNode(Node parent, String nameHint, String nodeType, Session session)
			throws RepositoryException
	{
		String name = nameHint;
		for (int i = 0; parent.hasNode(name); i++)
			name = nameHint + i;
		return parent.addNode(name, nodeType);
	}
}
