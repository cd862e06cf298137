/*
 * OSGi component that makes node names by trimming text and replacing characters JCR forbids with
 * underscores.
 */
package com.adobe.fmdita.common;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class SanitizeNodeNameImpl implements SanitizeNodeName
{
	/** Characters a JCR name can't hold. */
	protected static final String INVALID_CHARACTERS = "[/:\\[\\]|*\\p{Cntrl}]";

	public String getValidNodeName(String name)
	{
		if (name == null)
			return null;
		// Trim runs first, so control characters at the ends are dropped while inner ones become
		// '_': "a/b " gives "a_b".
		String validName = name.trim().replaceAll(INVALID_CHARACTERS, "_");
		// Only empty, "." and ".." give null; a name made only of bad characters such as "/" still
		// gives "_".
		return (validName.isEmpty() || validName.equals(".") || validName.equals("..")) ? null : validName;
	}
}
