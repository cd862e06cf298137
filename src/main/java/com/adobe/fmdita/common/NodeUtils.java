/*
 * Reads optional string properties, returning a caller-given default instead of failing when the
 * property is absent.
 */
package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class NodeUtils
{
	/** The property as a string, or the default when the node lacks it. */
	public static String getStringProperty(Node node, String name, String defaultValue) throws RepositoryException
	{
		return node.hasProperty(name) ? node.getProperty(name).getString() : defaultValue;
	}
}
