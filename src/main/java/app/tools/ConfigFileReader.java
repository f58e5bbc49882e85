/*
 * Reads an XML file, plain or AES-encrypted, with a pull parser and offers a cursor over its start
 * tags. A caller opens the file with the expected root tag name. It then loops on
 * advanceToStartTag, reads getElementName, getAttribute and nextText, and calls close at the end.
 * The other methods use the parser that open creates, so open must succeed first. Plain files are
 * read through a FileReader kept for close, while encrypted files are read into memory, decrypted
 * and parsed from a byte stream.
 */
package app.tools;

import app2.ModuleManager;
import ais.log.Logger;

import android.os.Environment;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigFileReader {
    static Logger LOG = ModuleManager.getInstance().createLogger("XMLHE::");
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    FileReader reader = null;
    File file = null;
    String path;
    XmlPullParser parser;

    public ConfigFileReader(File file) {
        this.file = file;
    }


    /**
     * The path is relative to the external storage root. Only this constructor sets path, which
     * the log messages use.
     */
    public ConfigFileReader(String path) {
        this.path = path;
        file=new File(Environment.getExternalStorageDirectory(), path);
    }



    public boolean open(String tag) {
        return open(tag,false);
    }


    public boolean open(String tag, boolean encrypted) {
        if (file==null) {
            return false;
        }

        String state = Environment.getExternalStorageState();
        // External storage must be mounted, read-only is allowed, and the file must exist;
        // otherwise open returns false.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File extfile = file;
            if (!extfile.exists()) {
                LOG.logWarning("FileNotFound:"+path);
                return false;
            }
        } else {
            return false;
        }

        try {

            // the AES key is the SHA-256 hash of the passphrase
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] bytes = "PLACEHOLDER_PASSPHRASE".getBytes("UTF-8");

            // The key is derived even for plain files, so a failure here makes both paths return
            // false.
            byte[] key = digest.digest(bytes);

            if (encrypted) {
                SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
                // The whole file is read into an array sized by file.length(), so its length must
                // fit in an int.
                final byte[] fileData = new byte[(int) file.length()];
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                dis.readFully(fileData);
                dis.close();

                // The file must have been encrypted with the same key and with the provider's
                // default transformation for "AES".
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                final byte[] decryptedData = cipher.doFinal(fileData);
                ByteArrayInputStream bais = new ByteArrayInputStream(decryptedData);
                parser = Xml.newPullParser();
                parser.setInput(bais, "UTF-8");
                checkStartTag(tag);
                return true;
            } else {
                try {
                    reader = new FileReader(file);
                } catch (FileNotFoundException e) {
                    LOG.logDebugException(path + " not found", e);
                    return false;
                }

                parser = Xml.newPullParser();
                parser.setInput(reader);
                checkStartTag(tag);
                return true;
            }
        } catch (Exception ex) {
            // Any failure lands here and open returns false, including a wrong key, bad padding, a
            // parse error or an unexpected root tag. The reader is closed if it was opened.
            LOG.logDebugException(path + " ERROR", ex);
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {

                }
            }
        }
        return false;
    }

    public void close() {
        try {
            reader.close();
        } catch (Exception e) {
            // soll vorkommen
        }
    }

    public String getAttribute(String name) {
        return parser.getAttributeValue(null, name);

    }

    /**
     * Returns true when the parser stopped on a start tag. At the end of the document getName is
     * null, so the result is false.
     */
    public boolean advanceToStartTag() {
        try {
            seekNextStartTag();
            if(parser.getName()!=null){
                return true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getElementName() {
        return parser.getName();
    }



    /**
     * Returns the current element's text and moves the parser to its end tag. On a parse or IO
     * error it returns "".
     */
    public String nextText() {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }



    /**
     * Skips everything before the first start tag. Only the found name is lowercased, so
     * expectedName must be lowercase: a found "Config" matches the expected "config", but an
     * expected "Config" never matches.
     */
    void checkStartTag(String expectedName) throws IOException, XmlPullParserException {
        int p;
        do {
            p = parser.next();
        } while (p!=XmlPullParser.START_TAG && p!=XmlPullParser.END_DOCUMENT);

        if (p!=XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = parser.getName();
        if (name.toLowerCase().compareTo(expectedName)!=0) {
            throw new XmlPullParserException("Unexpected start tag: found "+parser.getName()+", expected "+expectedName);
        }

    }

    /**
     * A parse error is logged and swallowed, and the parser stays where it failed.
     */
    void seekNextStartTag() throws IOException {
        try{
            int p;
            do {
                p = parser.next();
            } while (p != XmlPullParser.START_TAG && p != XmlPullParser.END_DOCUMENT);
        }catch (XmlPullParserException e){
            LOG.logDebugException("ParserEx:",e);
        }

    }


    protected static synchronized String toHexString(final byte[] pBuffer) {
        // A null or empty buffer gives "".
        if (pBuffer != null && pBuffer.length > 0) {
            return toHex(pBuffer, pBuffer.length);
        } else {
            return "";
        }
    }

    private static String toHex(final byte[] pBuffer, final int pLength) {
        char[] buf = new char[pLength * 2];
        for (int i = 0; i < pLength; ++i) {
            // Masking makes the byte unsigned, so -1 becomes 255 and gives "FF", and 10 gives
            // "0A".
            int k = pBuffer[i] & 0xFF;
            buf[2 * i] = HEX_DIGITS[k >>> 4];
            buf[2 * i + 1] = HEX_DIGITS[k & 0xF];
        }
        return new String(buf);
    }
}
