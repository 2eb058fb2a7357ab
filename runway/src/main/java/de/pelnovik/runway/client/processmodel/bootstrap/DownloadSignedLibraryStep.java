/*
 * Splits a downloaded signed library into its signature and payload, writes the payload to the
 * unsigned library file, and accepts it only if the signature verifies. The cached download holds
 * a 4-byte big-endian signature length, then the signature bytes, then the library bytes.
 * Verification tries SHA256withRSA against each public certificate and stops at the first match,
 * after which the signed cache file is deleted and the payload's CRC is checked. Each failure sets
 * the step to an error and returns early.
 */
package de.pelnovik.runway.client.processmodel.bootstrap;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.ValidateBinaryHelper;
import de.pelnovik.runway.helper.CertificateHelper;
import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.model.RunwayAppLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.X509Certificate;

public class DownloadSignedLibraryStep extends AbstractDownloadLibraryStep {

  /**
   * Destination of the extracted payload; it is written while splitting and read back for both the
   * signature and the CRC check.
   */
  private final File unsignedLibraryFile;

  public DownloadSignedLibraryStep(CheckLibrariesTask parentTask,
                                   RunwayAppLibrary library,
                                   File unsignedLibraryFile) {
    super(parentTask, library);
    this.unsignedLibraryFile = unsignedLibraryFile;
  }

  @Override
  protected void libraryDownloaded(File curLibraryCacheFile) {
    byte[] signature;

    //read signature AND file
    try (FileInputStream fileInputStream = new FileInputStream(curLibraryCacheFile);
         FileOutputStream fileOutputStream = FileHelper.lockAndOpenToWrite(unsignedLibraryFile)) {
      // The four length bytes are combined big-endian; each byte is masked because Java bytes are
      // signed and would sign-extend. For example, bytes 00 00 01 00 give 256, and an unmasked
      // 0x80 would fill the upper bits with ones.
      byte[] sigLengthByteArray = new byte[4];
      fileInputStream.read(sigLengthByteArray);

      //some bit shifting to get the int value
      int signatureLength =
          ((sigLengthByteArray[0] << 24) & 0xFF000000) |
              ((sigLengthByteArray[1] << 16) & 0xFF0000) |
              ((sigLengthByteArray[2] << 8) & 0xFF00) |
              (sigLengthByteArray[3] & 0xFF);

      signature = new byte[signatureLength];

      //read signature
      fileInputStream.read(signature);

      //read remaining part which is the file
      byte[] buffer = new byte[1024];
      int noOfBytes = 0;
      while ((noOfBytes = fileInputStream.read(buffer)) != -1) {
        fileOutputStream.write(buffer, 0, noOfBytes);
      }
    } catch (Exception e) {
      setStatusToError(Translator.translate("runway.msg.Invalid_Signed_Library", curLibraryCacheFile.getAbsolutePath()), e);
      return;
    }

    //verify signature
    try {
      // The whole payload is read from disk, so the output stream must already be closed by the
      // try-with-resources above.
      byte[] fileToCheckContent = Files.readAllBytes(unsignedLibraryFile.toPath());
      //check that at least one signature is valid
      boolean verified = false;
      for (X509Certificate x509Certificate : CertificateHelper.getPublicPelnovikCertificates()) {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(x509Certificate.getPublicKey());
        sig.update(fileToCheckContent);
        verified = sig.verify(signature);
        if (verified) {
          break;
        }
      }
      //delete the signed lib
      curLibraryCacheFile.delete();
      // The signed cache file has already been deleted at this point, whether or not a signature
      // matched.
      if (!verified) {
        setStatusToError(Translator.translate("runway.msg.Invalid_Signed_Library", curLibraryCacheFile.getAbsolutePath()), null);
        return;
      }
    } catch (Exception e) {
      setStatusToError(Translator.translate("runway.msg.Invalid_Signed_Library", curLibraryCacheFile.getAbsolutePath()), e);
      return;
    }

    //validate crc
    if (ValidateBinaryHelper.libraryCrcIsWrongOrNotThere(library, unsignedLibraryFile.toPath(), true, false, true)) {
      // Reached only after a valid signature, so a CRC mismatch on the extracted payload still
      // fails the step.
      setStatusToError(Translator.translate("runway.msg.Wrong_checksum_of_download_x", library.getPath()), null);
    }
  }
}
