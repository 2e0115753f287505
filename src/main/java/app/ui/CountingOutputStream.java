/*
 * Wraps another output stream and counts the bytes handed to it, with getBytesWritten reporting
 * the total; flush and close only pass through.
 */
package app.ui;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream
{

        private OutputStream target;
        private int bytesWritten = 0;

        public CountingOutputStream(final OutputStream target)
        {
                this.target = target;
        }

        public final void flush()
                        throws IOException
        {

                target.flush();
        }

        public final void close()
                        throws IOException
        {

                target.close();
        }

        public final void write(int b)
                        throws IOException
        {

                target.write(b);
                // Counted after the write returns, so a write that throws adds nothing.
                bytesWritten++;
        }

        public final void write(final byte[] b)
                        throws IOException
        {

                // Routes through the ranged write, so a whole array adds b.length.
                this.write(b, 0, b.length);
        }

        public final void write(byte[] b,
                        int off,
                        int len)
                        throws IOException
        {

                target.write(b, off, len);
                // Adds len rather than any figure from the target; write(buf, 4, 10) adds 10.
                bytesWritten += len;
        }

        public final int getBytesWritten()
        {
                return bytesWritten;
        }
}
