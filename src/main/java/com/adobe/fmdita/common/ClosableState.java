/*
 * Opens a JCR session as a Sling service user for the given subservice and workspace and wraps it
 * in a State, so try-with-resources logs that session out on exit.
 */
package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;

import org.apache.sling.jcr.api.SlingRepository;

/** A State logged in as a service user; closing it logs the session out. */
public class ClosableState extends State implements AutoCloseable
{
	public ClosableState(String subServiceName, SlingRepository repository, String workspace) throws RepositoryException
	{
		super(repository.loginService(subServiceName, workspace));
	}

	@Override
	public void close()
	{
		getSession().logout();
	}
}
