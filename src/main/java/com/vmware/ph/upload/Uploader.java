package com.vmware.ph.upload;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.exception.UploadFailedException;

import java.io.File;
import java.io.InputStream;

public interface Uploader {
	/**
	 * Uploads stream to remote folder.
	 */
	void uploadStream(InputStream stream, File destinationFile, boolean shouldCreateFolder, ProxySettings proxySettings) throws UploadFailedException;

	/**
	 * Constructs items, related to PH log bundles.
	 */
	public class Name {
		/**
		 * Returns the name of remote folder.
		 * 	/dp-169165_a006f9c0_fe80:192.168.111.1:a00:2700:34a5:74b0-jscape/
		 */
		public static String getRemoteFolder(String deploymentId, String uploadId, String deploymentTypeFolderPrefix) {
			// Prefix "dp-", deploymentId "7" and uploadId "u1" give "/dp-7_u1/".
			return "/" + deploymentTypeFolderPrefix + deploymentId + "_" + uploadId + "/";
		}

		/**
		 * Returns the name of remote file. Examples:
		 * 	393882016_dp-169165_imo-97346b43-e29a-4339-89f0-6624ccaaaedb.tar
   	 * 	393882016_a007ff10_fe80:192.168.111.1:a00:2700:34a5:74b0-jscape.tar
		 */
		public static String getRemoteName(File file, String deploymentId, String uploadId) {
			// The size is read from the local file at call time, so a 1024-byte file gives
			// "1024_7_u1.tar". A missing file reports length 0.
			return file.length() + "_" + deploymentId + "_" + uploadId + ".tar";
		}
	}
}
