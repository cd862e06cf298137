/*
 * Stand-in for the host's workflow API (com.day.cq.workflow), which no public registry serves:
 * the payload of a workflow and its metadata.
 */
package com.day.cq.workflow.exec;

import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowData
{
	private final Object payload;
	private final Map<String, Object> metaDataMap = new LinkedHashMap<String, Object>();

	public WorkflowData(Object payload)
	{
		this.payload = payload;
	}

	public Object getPayload()
	{
		return this.payload;
	}

	public Map<String, Object> getMetaDataMap()
	{
		return this.metaDataMap;
	}
}
