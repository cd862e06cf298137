/*
 * Holds one JCR session so callers can pass it around as a single value.
 */
package com.adobe.fmdita.common;

import javax.jcr.Session;

public class State
{
	private final Session session;

	public State(Session session)
	{
		this.session = session;
	}

	public Session getSession()
	{
		return this.session;
	}
}
