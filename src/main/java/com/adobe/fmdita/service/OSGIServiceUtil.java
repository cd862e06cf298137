/*
 * Looks a service up by its interface name through the bundle that loaded the caller class, for
 * code that has no injected references.
 */
package com.adobe.fmdita.service;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class OSGIServiceUtil
{
	/** The service, from the bundle context of the caller's bundle. */
	public static Object getService(Class<?> caller, Class<?> service)
	{
		BundleContext context = FrameworkUtil.getBundle(caller).getBundleContext();
		return context.getService(context.getServiceReference(service.getName()));
	}
}
