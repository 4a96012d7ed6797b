/*
 * Exposes how far an upload has progressed, as a file offset.
 */
package com.vmware.ph.upload;

public interface TransferProgressProvider {
	long getUploadProgress();
}
