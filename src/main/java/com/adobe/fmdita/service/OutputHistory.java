/*
 * Lets callers get a fresh history node without knowing where history is kept; Preset then fills
 * the node in and saves it.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;

public interface OutputHistory
{
	/** Creates, in the state's session, a new history node for one output generation of the map at source. */
	NodeHolder generateOutputHistoryNode(String source, State state);
}
