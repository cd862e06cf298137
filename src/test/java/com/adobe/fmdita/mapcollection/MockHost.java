/*
 * Registers the two helper services and then the two managers on one context, and remembers that
 * context in a static field the framework helper reads on every getBundle call.
 */
package com.adobe.fmdita.mapcollection;

import com.adobe.fmdita.common.SanitizeNodeNameImpl;
import com.adobe.fmdita.output.OutputHistoryImpl;

import java.util.Optional;

import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * The OSGi host's part, done with osgi-mock: registers the four components, which get their
 * references injected and are activated from their generated OSGI-INF descriptors, and has
 * FrameworkUtil.getBundle answer with the mock bundle context's bundle (found by ServiceLoader
 * through META-INF/services), so that OSGIServiceUtil finds services as in the host.
 */
public class MockHost implements FrameworkUtilHelper
{
	/**
	 * Static because ServiceLoader makes its own instance; the latest start call decides the
	 * bundle for all later lookups, across tests.
	 */
	private static BundleContext bundleContext;

	/** The bundle context must already hold a SlingRepository. */
	public static void start(BundleContext context)
	{
		bundleContext = context;
		// The sanitizer and history services come before the managers, which have their references
		// injected as they are registered.
		MockOsgi.registerInjectActivateService(new SanitizeNodeNameImpl(), context);
		MockOsgi.registerInjectActivateService(new OutputHistoryImpl(), context);
		MockOsgi.registerInjectActivateService(new MapCollectionManagerImpl(), context);
		MockOsgi.registerInjectActivateService(new BulkActivationCollectionManagerImpl(), context);
	}

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle)
	{
		// Empty before start has ever been called; afterwards always the bundle of the most recent
		// context.
		return Optional.ofNullable(bundleContext).map(BundleContext::getBundle);
	}
}
