/*
 * Exposes a file as a Source: its length as an int, and one input stream that is opened on first
 * use and reused by later openStream calls until release closes it.
 */
package app.tools;

import ais.can.listener.Source;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StreamableFile extends File implements Source {
    FileInputStream stream = null;

    public StreamableFile(File dir, String name) {
        super(dir, name);
    }

    @Override
    public int getLength() {
        return (int)length();
    }

    @Override
    public InputStream openStream() {
        try {

            if ( stream == null)
                stream = new FileInputStream(this);

            return stream;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Returns null when the file cannot be opened.
        return null;
    }

    @Override
    public void release() {

        if (stream != null)
            try {

                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
}
