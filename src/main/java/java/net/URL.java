/*
 * Stores the parts of a URL and leaves parsing, formatting and opening connections to the
 * URLStreamHandler chosen in the constructor, so toString, toExternalForm and openConnection all
 * go through that handler. set is package-private, so only java.net code can replace the parts
 * after construction.
 */
package java.net;

import java.io.IOException;

/**
 * A URL parsed by the URLStreamHandler that its caller hands in.
 */
public final class URL {
   private String protocol;
   private String host;
   /**
    * Stays -1 unless the context or the handler sets a port.
    */
   private int port = -1;
   private String file = "";
   private String ref;
   private URLStreamHandler handler;

   /**
    * Starts from the context's parts, then lets the handler, or else the context's, parse spec.
    */
   public URL(URL context, String spec, URLStreamHandler handler) throws MalformedURLException {
      if (context != null) {
         set(context.protocol, context.host, context.port, context.file, context.ref);
         if (handler == null)
            handler = context.handler;
      }
      this.handler = handler;
      // The handler sees the whole spec, from 0 to its length; with neither a context nor a
      // handler this throws NullPointerException.
      handler.parseURL(this, spec, 0, spec.length());
   }

   public String getFile() {
      return file;
   }

   public String getHost() {
      return host;
   }

   public int getPort() {
      return port;
   }

   public String getProtocol() {
      return protocol;
   }

   public String getRef() {
      return ref;
   }

   public URLConnection openConnection() throws IOException {
      return handler.openConnection(this);
   }

   void set(String protocol, String host, int port, String file, String ref) {
      this.protocol = protocol;
      this.host = host;
      this.port = port;
      this.file = file;
      this.ref = ref;
   }

   public String toExternalForm() {
      return handler.toExternalForm(this);
   }

   public String toString() {
      return toExternalForm();
   }
}
