/*
 * Extracts zip archives from disk, either whole or one named entry at a time, streaming each entry
 * through a 4096-byte buffer into a file.
 */
package com.evriren;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil
{
    private static final int BUFFER_SIZE = 4096;

    public static void unzip(String zipFilePath, String destDirectory) throws IOException
    {
        File destDir = new File(destDirectory);
        // mkdir creates only the last path level, so the parent of destDirectory must already
        // exist.
        if(!destDir.exists())
            destDir.mkdir();

        // The trailing separator keeps a sibling such as out2 from matching a destination named
        // out.
        String destCanonical = destDir.getCanonicalPath() + File.separator;

        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
        try
        {
            ZipEntry entry = zipIn.getNextEntry();

            while(entry != null)
            {
                String filePath = destDirectory + File.separator + entry.getName();

                // Skip entries that would land outside the destination directory
                if(new File(filePath).getCanonicalPath().startsWith(destCanonical))
                {
                    // Files get no parent directories created and directories use single-level
                    // mkdir, so nested paths rely on their directory entries coming first in the
                    // archive.
                    if(!entry.isDirectory())
                        extractFile(zipIn, filePath);
                    else
                        (new File(filePath)).mkdir();
                }

                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
        finally
        {
            zipIn.close();
        }
    }

    public static void extractFile(String zipFilePath, String fileName, String destDirectory) throws IOException
    {
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
        try
        {
            ZipEntry entry = zipIn.getNextEntry();

            while(entry != null)
            {
                // The full stored name must match exactly. Only the first match is written, and no
                // match writes nothing and throws nothing.
                if(!entry.isDirectory() && fileName.equals(entry.getName()))
                {
                    String entryName = entry.getName();

                    // Strips the directory part so the file lands directly in destDirectory;
                    // img/a.png becomes a.png.
                    int n = entryName.lastIndexOf(File.separator);
                    if(n > -1)
                    {
                        entryName = entryName.substring(n + 1, entryName.length());
                    }

                    String filePath = destDirectory + File.separator + entryName;

                    extractFile(zipIn, filePath);
                    break;
                }

                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
        finally
        {
            zipIn.close();
        }
    }

    private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException
    {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        try
        {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            // read returns -1 at the end of the current entry, not the end of the archive.
            while((read = zipIn.read(bytesIn)) != -1)
            {
                bos.write(bytesIn, 0, read);
            }
        }
        finally
        {
            bos.close();
        }
    }
}
