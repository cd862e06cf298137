/*
 * Service contract for turning arbitrary text into a usable JCR node name.
 */
package com.adobe.fmdita.common;

public interface SanitizeNodeName
{
	/** A valid JCR node name for the string, or null when nothing usable is left. */
	String getValidNodeName(String name);
}
