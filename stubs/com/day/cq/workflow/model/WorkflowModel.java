/*
 * Stand-in for the host's workflow API (com.day.cq.workflow), which no public registry serves:
 * a workflow model known by its ID.
 */
package com.day.cq.workflow.model;

public class WorkflowModel
{
	private final String id;

	public WorkflowModel(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return this.id;
	}
}
