/*
 * Checks how AbstractUploader.uploadStream reports failures of uploadOverride. An IOException must
 * reach the caller as the cause of an UploadFailedException. An UploadAuthenticationException,
 * already an UploadFailedException, must arrive as the very same object.
 */
package com.vmware.ph.upload;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.exception.UploadAuthenticationException;
import com.vmware.ph.upload.exception.UploadFailedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class AbstractUploaderTest {

   @Test
   public void everyFailureReachesTheCallerAsUploadFailedException() {
      IOException ioFailure = new IOException("disk full");
      try {
         failingWith(ioFailure).uploadStream(new ByteArrayInputStream(new byte[1]), new File("/d/f"), false, ProxySettings.NO_PROXY);
         fail();
      } catch (UploadFailedException e) {
         assertSame(ioFailure, e.getCause());
      }

      UploadAuthenticationException loginFailure = new UploadAuthenticationException();
      try {
         failingWith(loginFailure).uploadStream(new ByteArrayInputStream(new byte[1]), new File("/d/f"), false, ProxySettings.NO_PROXY);
         fail();
      } catch (UploadFailedException e) {
         assertSame(loginFailure, e);
      }
   }

   private static Uploader failingWith(Exception failure) {
      // Port 1, chunk size 10, no listener and one resume. This uploadOverride never touches the
      // server values, since it throws at once.
      return new AbstractUploader("http", "localhost", 1, "user", "password", 10, ProxySettings.NO_PROXY, "", null, 1) {
         @Override
         protected void uploadOverride(InputStream stream, File remoteFile, boolean shouldCreateFolder, ProxySettings ps)
               throws Exception {
            throw failure;
         }
      };
   }
}
