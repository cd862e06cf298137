/*
 * Singleton that turns a workflow model path into its model ID under the runtime models root.
 */
package com.adobe.fmdita.common;

public class AEMVarsImpl
{
	private static final AEMVarsImpl INSTANCE = new AEMVarsImpl();

	/** Where the runtime workflow models live. */
	protected static final String WORKFLOW_MODELS_ROOT = "/var/workflow";

	public static AEMVarsImpl getInstance()
	{
		return INSTANCE;
	}

	/** The ID of the workflow model at a path such as "/models/publishditamap". */
	public String getWorkflowModel(String modelPath)
	{
		// Plain concatenation, so modelPath needs its own leading slash: "models/x" would give
		// "/var/workflowmodels/x".
		return WORKFLOW_MODELS_ROOT + modelPath;
	}
}
