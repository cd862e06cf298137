/*
 * Creates one history node per output generation under a shared root, building the root's folder
 * chain on first use.
 */
package com.adobe.fmdita.output;

import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.service.OutputHistory;
import com.day.cq.commons.jcr.JcrUtil;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class OutputHistoryImpl implements OutputHistory
{
	protected static final String OUTPUT_HISTORY_ROOT = "/var/dxml/outputhistory";

	public NodeHolder generateOutputHistoryNode(String source, State state)
	{
		try
		{
			Session session = state.getSession();
			// createPath makes any missing ancestors and returns the existing root otherwise, so
			// repeated calls share one folder.
			Node historyRoot = JcrUtil.createPath(OUTPUT_HISTORY_ROOT, "sling:OrderedFolder", session);
			// createUniqueNode picks a free name based on "output", so repeated runs for the same
			// map get separate nodes; nothing is saved here.
			return new NodeHolder(JcrUtil.createUniqueNode(historyRoot, "output", "nt:unstructured", session));
		}
		catch (RepositoryException ex)
		{
			throw new IllegalStateException("Failed to create output history node for " + source, ex);
		}
	}
}
