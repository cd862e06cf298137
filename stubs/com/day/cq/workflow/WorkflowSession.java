/*
 * Stand-in for the host's workflow API (com.day.cq.workflow), which no public registry serves.
 * The workflow engine is not rebuilt: this session over a JCR session keeps, in order, each
 * workflow started (model, payload and metadata) for its caller to read.
 */
package com.day.cq.workflow;

import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

public class WorkflowSession
{
	private final Session session;
	private final List<Map.Entry<WorkflowModel, WorkflowData>> started = new ArrayList<Map.Entry<WorkflowModel, WorkflowData>>();

	public WorkflowSession(Session session)
	{
		this.session = session;
	}

	public Session getSession()
	{
		return this.session;
	}

	/**
	 * Builds a model for any ID, unlike the host, which looks up a deployed model.
	 */
	public WorkflowModel getModel(String id) throws WorkflowException
	{
		return new WorkflowModel(id);
	}

	/**
	 * The payload type is ignored here, though the host's workflow data keeps it.
	 */
	public WorkflowData newWorkflowData(String payloadType, Object payload)
	{
		return new WorkflowData(payload);
	}

	/**
	 * Only records the pair, starting nothing, and returns nothing, unlike the host, which returns
	 * the started workflow.
	 */
	public void startWorkflow(WorkflowModel model, WorkflowData data) throws WorkflowException
	{
		this.started.add(new AbstractMap.SimpleImmutableEntry<WorkflowModel, WorkflowData>(model, data));
	}

	/** The workflows started so far, in order. */
	public List<Map.Entry<WorkflowModel, WorkflowData>> getStartedWorkflows()
	{
		return this.started;
	}
}
