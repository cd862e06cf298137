/*
 * Marks an output generation as started by writing its map, preset, status and time onto a history
 * node.
 */
package com.adobe.fmdita.output;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class Preset
{
	public static final String STATUS_IN_PROGRESS = "In Progress";

	/**
	 * Writes the start of one output generation onto its history node and saves, so that the
	 * workflow started next can read the node.
	 */
	public static void populateHistoryNode(Node historyNode, String source, String preset, boolean fromMapCollection)
	{
		try
		{
			historyNode.setProperty("mapPath", source);
			historyNode.setProperty("preset", preset);
			historyNode.setProperty("status", STATUS_IN_PROGRESS);
			historyNode.setProperty("statusDate", Calendar.getInstance());
			historyNode.setProperty("fromMapCollection", fromMapCollection);
			// Session.save persists every pending change in the session, not just this node, so
			// other unsaved work in it is committed too.
			historyNode.getSession().save();
		}
		catch (RepositoryException ex)
		{
			throw new IllegalStateException("Failed to populate output history node for " + source, ex);
		}
	}
}
