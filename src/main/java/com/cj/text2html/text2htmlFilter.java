/*
 * Lets the rest of the chain write into a response wrapper, then turns the captured bytes from
 * plain text into HTML by escaping markup characters and replacing spaces, tabs and line breaks.
 * Optional header and footer files, named by the "header" and "footer" init parameters, are placed
 * unescaped around the result. The page is sent as ISO-8859-1 with an exact content length.
 * doFilter reads the stored config, so init or setFilterConfig must run first.
 */
package com.cj.text2html;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class text2htmlFilter implements Filter  {
    private FilterConfig config;
    /**
     * Cleared by init or the first setFilterConfig call, so later setFilterConfig calls leave the
     * config unchanged.
     */
    private boolean no_init = true;
    private static final String HEADER = "header";
    private static final String FOOTER = "footer";
    private static final String VERSION = "ver. 1.6";
    private static final String CPR = "(c) Acme. mailto:info@acme.example";


public void init (FilterConfig config) throws ServletException  {
    no_init = false;
    this.config = config;
}

public void destroy ()  {
    config = null;
}

public FilterConfig getFilterConfig()  {
    return config;
}

public void setFilterConfig(FilterConfig config)  {
    if(no_init)  {
        no_init = false;
        this.config = config;
    }
}

public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException,  ServletException  {   
        // The stream comes from the unwrapped response, and the converted page is written to it
        // only after the chain returns.
        OutputStream outputStream = response.getOutputStream();
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        text2htmlResponseWrapper wrapper  = new text2htmlResponseWrapper(httpResponse);        
        
        // pass the request on; the wrapper captures the produced output
        chain.doFilter (request, wrapper);        
        
        byte data[] = wrapper.getData();       
        response.setContentType ("text/html");
        char out_char;
        StringBuffer buf = new StringBuffer ("");
        // escape the captured plain text as HTML
        for (int i=0; i<data.length; i++)  {
            // Each byte becomes one char. Carriage returns turn into spaces, so a "\r\n" ending
            // yields "&nbsp;<br>\n".
            if((out_char = (char)(data[i] & 0xff)) == '\r') out_char = ' ';

            // Entities are appended, not re-scanned, so "&lt;" is never escaped again. A tab
            // becomes three non-breaking spaces.
            if(out_char == '<')  buf.append ("&lt;");
            else if(out_char == '\t') buf.append ("&nbsp;&nbsp;&nbsp;");
            else if(out_char == '&') buf.append ("&amp;");
            else if(out_char == '>') buf.append ("&gt;");
            else if(out_char == ' ') buf.append ("&nbsp;");
            else if(out_char == '\n') buf.append ("<br>\n");
            else buf.append (out_char);            
        }
        
        String header = null;
        if((header = config.getInitParameter(HEADER)) != null) {
            // The header goes in after escaping, so its text is not escaped and can hold its own
            // markup.
            buf.insert (0, getFileContent (header));
        }
                
        String footer = null;
        if((footer = config.getInitParameter(FOOTER)) != null) {
            buf.append (getFileContent (footer));
        }
                
        // Encoding with ISO-8859-1 matches the byte-to-char step above, so plain bytes come back
        // unchanged. The length counts bytes: "a<b" becomes "a&lt;b", 6 bytes.
        byte[] b = buf.toString().getBytes ("ISO-8859-1");
        httpResponse.setContentLength (b.length);
        outputStream.write (b);        
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Every line read gets a "\n" ending. Any exception, such as a missing file, ends reading and
     * returns what was read so far, which may be empty.
     */
    private String getFileContent (String fileName)  {
        StringBuffer buf = new StringBuffer ("");
        try  {
            BufferedReader reader = new BufferedReader (new InputStreamReader (new FileInputStream (fileName), "ISO-8859-1"));
            String line = "";
            while ((line = reader.readLine()) != null)  {
                buf.append (line);
                buf.append ("\n");
            }                
            reader.close();        
        }
        catch (Exception ex) { }
        return  buf.toString();
    }
}
