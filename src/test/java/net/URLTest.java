/*
 * Parses URL specs, absolute and relative to a context, and checks the parts and the external form
 * that come out. The handler never opens a connection, so only parsing and formatting are
 * exercised.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;

/**
 * URL parsing through the library's URL and a handler of the caller's.
 */
public class URLTest {
   /**
    * Returns null from openConnection; no test opens a URL, so it only has to exist to be passed
    * as the handler.
    */
   private static final URLStreamHandler handler = new URLStreamHandler() {
      protected URLConnection openConnection(URL u) {
         return null;
      }
   };

   @Test
   public void absoluteSpec() throws Exception {
      URL u = new URL(null, "http://localhost:8080/a/b.html#top", handler);
      assertEquals("http", u.getProtocol());
      assertEquals("localhost", u.getHost());
      assertEquals(8080, u.getPort());
      assertEquals("/a/b.html", u.getFile());
      assertEquals("top", u.getRef());
      assertEquals("http://localhost:8080/a/b.html#top", u.toExternalForm());
      assertEquals(u.toExternalForm(), u.toString());

      URL noPort = new URL(null, "http://localhost", handler);
      assertEquals(-1, noPort.getPort());
      // With no port the port reads -1, and an empty path becomes "/", which the external form
      // then shows.
      assertEquals("/", noPort.getFile());
      assertEquals("http://localhost/", noPort.toExternalForm());
   }

   @Test
   public void relativeSpecAgainstContext() throws Exception {
      URL context = new URL(null, "http://localhost:8080/a/b.html?x=1#top", handler);
      // A relative name replaces the last path segment of the context, and the context's query and
      // ref are not carried over.
      URL u = new URL(context, "c.html", null);
      assertEquals("http://localhost:8080/a/c.html", u.toExternalForm());
      assertNull(u.getRef());
      assertEquals("http://localhost:8080/d/e.html#f",
                   new URL(context, "/d/e.html#f", null).toExternalForm());
   }

   @Test
   public void colonInPathOrQuery() throws Exception {
      // A colon after the first slash of the path belongs to the file, not to a port, so the port
      // stays -1.
      URL u = new URL(null, "http://localhost/a:b?t=1:2", handler);
      assertEquals("localhost", u.getHost());
      assertEquals(-1, u.getPort());
      assertEquals("/a:b?t=1:2", u.getFile());
      assertEquals("http://localhost:8080/a:b",
                   new URL(null, "http://localhost:8080/a:b", handler).toExternalForm());
      URL context = new URL(null, "http://localhost:8080/a/b.html", handler);
      assertEquals("http://localhost:8080/d/e:f.html?t=1:2",
                   new URL(context, "/d/e:f.html?t=1:2", null).toExternalForm());
      assertEquals("http://localhost:8080/a/c.html?t=1:2",
                   new URL(context, "c.html?t=1:2", null).toExternalForm());
   }

   @Test
   public void emptyAuthority() throws Exception {
      // Three slashes leave an empty authority, which yields a null host rather than an empty one.
      URL u = new URL(null, "file:///tmp/x.txt", handler);
      assertEquals("file", u.getProtocol());
      assertNull(u.getHost());
      assertEquals(-1, u.getPort());
      assertEquals("/tmp/x.txt", u.getFile());
   }
}
