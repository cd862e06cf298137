/*
 * Checked exception that always carries both a message and an underlying cause.
 */
package com.adobe.fmdita.exception;

public class ApplicationException extends Exception
{
	public ApplicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
