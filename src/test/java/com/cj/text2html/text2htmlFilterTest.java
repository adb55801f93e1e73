/*
 * Tests text2htmlFilter through an in-process Jetty server. The first test serves the webapp's
 * sample text file and checks the HTML output and headers. The second puts the filter in front of
 * a servlet that writes through the writer, with a header file that does not exist. The third
 * calls the filter's config methods directly to pin down how setFilterConfig and init interact.
 */
package com.cj.text2html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class text2htmlFilterTest  {


// Returns the raw response: its headers, a blank line, then the body.
private static String get (Handler handler, String uri) throws Exception  {
    // LocalConnector sends the request in-process without opening a network port, and the finally
    // block stops the server even when the request fails.
    Server server = new Server();
    LocalConnector connector = new LocalConnector (server);
    server.addConnector (connector);
    server.setHandler (handler);
    server.start();
    try  {
        return connector.getResponse ("GET " + uri + " HTTP/1.0\r\n\r\n");
    }
    finally  {
        server.stop();
    }
}

@Test
public void servesSampleAsHtml () throws Exception  {
    String response = get (new WebAppContext ("src/main/webapp", "/"), "/sample.txt");
    // The body begins after the first blank line, and the 4 skips the CR LF CR LF that ends the
    // headers.
    String body = response.substring (response.indexOf ("\r\n\r\n") + 4);
    assertEquals ("<html>\n<body>\n"
        + "Plain&nbsp;text,&nbsp;served&nbsp;as&nbsp;HTML:<br>\n"
        + "if&nbsp;(a&nbsp;&lt;&nbsp;b&nbsp;&amp;&amp;&nbsp;b&nbsp;&gt;&nbsp;c)<br>\n"
        + "&nbsp;&nbsp;&nbsp;return&nbsp;a;<br>\n"
        + "</body>\n</html>\n", body);
    assertTrue (response, response.contains ("\r\nContent-Type: text/html\r\n"));
    // Comparing char count with Content-Length works here only because the expected body is all
    // ASCII, one byte per character.
    assertTrue (response, response.contains ("\r\nContent-Length: " + body.length() + "\r\n"));
}

@Test
public void escapesWriterOutputAndSkipsAMissingHeaderFile () throws Exception  {
    ServletContextHandler context = new ServletContextHandler();
    context.addFilter (text2htmlFilter.class, "/*", EnumSet.of (DispatcherType.REQUEST))
        .setInitParameter ("header", "no-such-file.html");
    context.addServlet (new ServletHolder (new HttpServlet ()  {
        protected void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException  {
            // The content type is set before getWriter, so the buffering wrapper encodes the
            // writer's text as UTF-8.
            response.setContentType ("text/plain;charset=UTF-8");
            response.getWriter().print ("a <b>\u00e9\n");
        }
    }), "/");
    // the two UTF-8 bytes of \u00e9 come back unchanged, here read one char a byte
    assertTrue (get (context, "/").endsWith ("\r\n\r\na&nbsp;&lt;b&gt;\u00c3\u00a9<br>\n"));
}

/**
 * Builds a FilterConfig whose every method returns null, and each call gives a new instance that
 * assertSame can tell apart.
 */
private static FilterConfig config ()  {
    return (FilterConfig)Proxy.newProxyInstance (FilterConfig.class.getClassLoader(),
        new Class<?>[] {FilterConfig.class}, (proxy, method, args) -> null);
}

@Test
public void setFilterConfigAppliesOnlyBeforeInitAndOnlyOnce () throws Exception  {
    FilterConfig first = config(), second = config(), fromInit = config();
    text2htmlFilter filter = new text2htmlFilter();
    filter.setFilterConfig (first);
    filter.setFilterConfig (second);
    assertSame (first, filter.getFilterConfig());
    // init replaces the config kept by setFilterConfig.
    filter.init (fromInit);
    assertSame (fromInit, filter.getFilterConfig());

    filter = new text2htmlFilter();
    filter.init (fromInit);
    // Once init has run, setFilterConfig leaves the config unchanged.
    filter.setFilterConfig (first);
    assertSame (fromInit, filter.getFilterConfig());
}
}
