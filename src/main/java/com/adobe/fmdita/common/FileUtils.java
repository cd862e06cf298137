/*
 * Reads the title to show for a document from the repository, falling back to the document node's
 * own name.
 */
package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.JcrConstants;

public class FileUtils
{
	/** The fmditaTitle of the document's jcr:content (or of the node itself without one), else its name. */
	public static String getDocumentTitle(Node document) throws RepositoryException
	{
		Node content = document.hasNode(JcrConstants.JCR_CONTENT) ? document.getNode(JcrConstants.JCR_CONTENT) : document;
		// defaultIfEmpty also covers a property that exists but is empty, so an fmditaTitle of ""
		// on a.ditamap's content still gives "a.ditamap".
		return StringUtils.defaultIfEmpty(NodeUtils.getStringProperty(content, "fmditaTitle", ""), document.getName());
	}
}
