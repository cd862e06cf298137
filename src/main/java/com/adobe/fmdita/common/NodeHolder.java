/*
 * Wraps a JCR node so services can hand it back as one value.
 */
package com.adobe.fmdita.common;

import javax.jcr.Node;

public class NodeHolder
{
	private final Node node;

	public NodeHolder(Node node)
	{
		this.node = node;
	}

	public Node getJcrNode()
	{
		return this.node;
	}
}
