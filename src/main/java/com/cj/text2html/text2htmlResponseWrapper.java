/*
 * Buffers a servlet response body in memory rather than sending it, so that a filter can read and
 * rewrite it afterwards. Bytes from the output stream and characters from the writer both land in
 * the one byte buffer. getData flushes the writer first, so any characters it still holds are
 * included.
 */
package com.cj.text2html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

// Keeps in memory all that the chain writes, through the stream and the writer alike.
public class text2htmlResponseWrapper extends HttpServletResponseWrapper  {
    private ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintWriter writer;


public text2htmlResponseWrapper (HttpServletResponse response)  {
    super (response);
}

public ServletOutputStream getOutputStream ()  {
    return new ServletOutputStream ()  {
        public void write (int b)  {
            output.write (b);
        }

        public boolean isReady ()  {
            // Writes go to memory and never block, so the stream is always ready and a write
            // listener is never needed.
            return true;
        }

        public void setWriteListener (WriteListener listener)  {
        }
    };
}

public PrintWriter getWriter () throws IOException  {
    // The writer is built once, on the first call, using the encoding in effect then, so a charset
    // must be set before getWriter is called.
    if(writer == null)
        writer = new PrintWriter (new OutputStreamWriter (output, getCharacterEncoding()));
    return writer;
}

public byte[] getData ()  {
    // The writer holds characters until flushed, so without this the end of writer output could be
    // missing from the returned bytes.
    if(writer != null) writer.flush();
    return output.toByteArray();
}
}
