package com.vmware.ph.model.exceptions;

/**
 * The kinds of failure that the collector server names in a {@link ServiceException}.
 */
public enum ExceptionType {
   InvalidCollector
}
