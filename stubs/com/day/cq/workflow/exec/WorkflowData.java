/*
 * Stand-in for the host's workflow API (com.day.cq.workflow), which no public registry serves:
 * the payload of a workflow and its metadata.
 */
package com.day.cq.workflow.exec;

import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowData
{
	private final String payloadType;
	private final Object payload;
	private final Map<String, Object> metaDataMap = new LinkedHashMap<String, Object>();

	public WorkflowData(String payloadType, Object payload)
	{
		this.payloadType = payloadType;
		this.payload = payload;
	}

	public String getPayloadType()
	{
		return this.payloadType;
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
