/*
 * Builds an Uploader from upload server info together with proxy settings, a progress listener, a
 * resume limit and HTTP connection settings.
 */
package com.vmware.ph.upload;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.model.UploadServerInfo;

public interface UploaderAbstractFactory {
	Uploader buildUploader(
			UploadServerInfo uploadServerInfo,
			ProxySettings proxySettings,
			TransferProgressListener progressListener,
			int maxResumesBeforeFailure,
	      HttpConnectionConfig connectionConfig);
}
