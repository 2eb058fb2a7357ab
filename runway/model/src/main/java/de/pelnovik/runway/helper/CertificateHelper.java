/*
 * Loads the X.509 certificates listed in CERTIFICATES from the classpath and checks Base64
 * signatures against their public keys. A signature counts as valid as soon as any one certificate
 * verifies it. The certificates are read again on every verification, and the list overload first
 * joins the references' signing ids into one text.
 */
package de.pelnovik.runway.helper;

import de.pelnovik.runway.model.IRemoteFileReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

public class CertificateHelper {

    private static final String[] CERTIFICATES = new String[]{
            "/de/pelnovik/runway/model/pelnovik2021.cert",
            "/de/pelnovik/runway/model/pelnovik2018.cert"
    };

    /**
     * The result keeps the order of CERTIFICATES, and a resource that cannot be read or parsed
     * throws and aborts the whole list.
     */
    public static List<X509Certificate> getPublicPelnovikCertificates() throws Exception {
        List<X509Certificate> result = new ArrayList<>();
        for (String classPath : CERTIFICATES) {
            result.add(readCert(classPath));
        }
        return result;
    }

    /**
     * The whole resource is copied into memory first and then parsed as one X.509 certificate,
     * cast from the factory's generic Certificate result.
     */
    private static X509Certificate readCert(String classPath) throws Exception {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             InputStream inputStream = CertificateHelper.class.getResourceAsStream(classPath)) {
            copyLarge(inputStream, byteArrayOutputStream);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream inStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            return (X509Certificate) cf.generateCertificate(inStream);
        }
    }

    /**
     * Copies in 1 KB chunks until end of stream; neither stream is closed here, because the
     * caller's try-with-resources owns them.
     */
    private static void copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }

    /**
     * The text is encoded as UTF-8 and checked against each certificate's key in turn, with a
     * fresh Signature each time. A signature that matches none of the keys gives false, while
     * malformed Base64 throws from the decoder.
     */
    public static boolean signatureIsValid(String text, String signature) throws Exception {

        byte[] bytesOfText = text.getBytes(StandardCharsets.UTF_8);

        for (X509Certificate x509Certificate : getPublicPelnovikCertificates()) {
            Signature sig = Signature.getInstance("SHA1WithRSA");

            sig.initVerify(x509Certificate.getPublicKey());
            sig.update(bytesOfText);
            boolean verify = sig.verify(Base64.getDecoder().decode(signature));
            if (verify) return true;
        }
        return false;
    }

    /**
     * The ids are joined with "\n" and no trailing newline, so ids "a" and "b" give "a\nb". Their
     * order therefore changes the signed text, and an empty list signs "".
     */
    public static boolean signatureIsValid(List<? extends IRemoteFileReference> listOfRemoteFileReferences, String signature) throws Exception {
        return signatureIsValid(
                listOfRemoteFileReferences.stream()
                        .map(x -> x.idForSigning())
                        .collect(Collectors.joining("\n")), signature);
    }
}
