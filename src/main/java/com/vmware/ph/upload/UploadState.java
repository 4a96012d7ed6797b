/*
 * Records the latest transfer offset and forwards each update to an optional listener.
 * AbstractUploader creates one per uploader, so all of its uploads share this value.
 */
package com.vmware.ph.upload;

public class UploadState implements TransferProgressListener, TransferProgressProvider {

	@Override
	public String toString() {
		return "UploadState[uploadCompletedUpToOffset=" + uploadCompletedUpToOffset
				+ ", progressListener=" + progressListener + "]";
	}

	/**
	 * file offset: next available byte to write, in other words: 
	 * the offset of the previously transfered bytes
	 */
	private long uploadCompletedUpToOffset = 0;
	
	private final TransferProgressListener progressListener;

	public UploadState(TransferProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public void notifyForTransferProgressUpdate(long fileOffsetTransfered) {
		// The offset is stored before forwarding, so getUploadProgress works even with a null
		// listener; it overwrites rather than adds, so updates of 100 and then 40 leave 40.
		uploadCompletedUpToOffset = fileOffsetTransfered;
		if (null != progressListener) {
			progressListener.notifyForTransferProgressUpdate(fileOffsetTransfered);
		}
	}

	@Override
	public long getUploadProgress() {
		return uploadCompletedUpToOffset;
	}
}
