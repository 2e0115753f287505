/*
 * Wraps another input stream and keeps a running total of the bytes its reads return, reported by
 * getBytesRead. Single-byte and array reads pass straight to the source and add only what actually
 * came back. skip, available, mark, reset and close pass through without touching the total.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream
{

        private InputStream source;
        private int bytesRead = 0;

        public CountingInputStream(final InputStream source)
        {
                this.source = source;
        }

        public final int read(byte[] b)
                        throws IOException
        {

                // Goes through the three-argument read so the total is updated in one place.
                return this.read(b, 0, b.length);
        }


        public final int read(byte[] b,
                        int off,
                        int len)
                        throws IOException
        {

                // The local shadows the field. A result of -1 at end of stream, or 0 for an empty
                // request, leaves the total unchanged; reads returning 5, 3 and then -1 give 8.
                int bytesRead = source.read(b, off, len);
                if (bytesRead > 0)
                {
                        this.bytesRead += bytesRead;
                }
                return bytesRead;
        }

        public final long skip(long n)
                        throws IOException
        {

                // Skipped bytes are not added to the total.
                return source.skip(n);
        }

        public final int available()
                        throws IOException
        {

                return source.available();
        }

        public final int read()
                        throws IOException
        {

                int result = source.read();
                // Only a real byte value (0 to 255) is counted; -1 marks end of stream.
                if (result >= 0)
                {
                        bytesRead++;
                }
                return result;
        }

        public final void close()
                        throws IOException
        {

                source.close();
        }

        public final void mark(int readlimit)
        {

                source.mark(readlimit);
        }

        public final void reset()
                        throws IOException
        {

                source.reset();
        }

        public final boolean markSupported()
        {

                return source.markSupported();
        }

        public final int getBytesRead()
        {
                return bytesRead;
        }
}
