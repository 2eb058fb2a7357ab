/*
 * Computes the Adler-32 checksum of a file's bytes and returns it as a hex string. It can read the
 * bytes either from a File or from an open FileChannel, and main prints the checksum of the file
 * named by the first argument.
 */
package de.pelnovik.runway.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.Adler32;

public class AdlerHelper {

    public static void main(String... varArgs)
    {
        try {
            // A missing argument or an unreadable file is not rethrown; its stack trace is printed
            // instead.
            System.out.println(AdlerHelper.getCheckSum(new File(varArgs[0])));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getCheckSum(File file)	throws IOException {
        Adler32 adler32 = new Adler32();
        int nRead = 0;
        byte[] buffer = new byte[8192];
        try (FileInputStream is = new FileInputStream(file)) {
            // The last read may fill only part of the buffer, so only nRead bytes go to the
            // checksum.
            while ((nRead = is.read(buffer)) != -1)
                adler32.update(buffer, 0, nRead);
        }

        long checksum = adler32.getValue();
        // The hex has lowercase digits and no zero padding, so the value 0x0001ABCD becomes
        // "1abcd".
        return Long.toHexString(checksum);
    }

    public static String getCheckSum(FileChannel file) throws IOException {
        Adler32 adler32 = new Adler32();
        int fileSize = (int)file.size();
        ByteBuffer bytes = ByteBuffer.allocate(fileSize);
        file.read(bytes);
        // flip sets the limit to the bytes just read and the position to 0, so update consumes
        // exactly those bytes.
        bytes.flip();
        adler32.update(bytes);
        long checksum = adler32.getValue();
        return Long.toHexString(checksum);

    }
}
