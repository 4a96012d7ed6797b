package com.vmware.ph.upload;

/**
 * Receives the file offset up to which the transfer has completed.
 */
public interface TransferProgressListener {
	/**
	 * Receives the absolute offset reached, not the size of the latest chunk.
	 */
	void notifyForTransferProgressUpdate(long fileOffsetTransfered);
}
