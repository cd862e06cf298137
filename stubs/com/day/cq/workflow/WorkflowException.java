/*
 * Stand-in for the host's workflow API (com.day.cq.workflow), which no public registry serves.
 */
package com.day.cq.workflow;

/**
 * Has no message or cause constructors in this stub, unlike the host's exception.
 */
public class WorkflowException extends Exception
{
}
