package java.net;

import java.io.IOException;

public abstract class URLStreamHandler {
   protected abstract URLConnection openConnection(URL u) throws IOException;

   protected void parseURL(URL url, String spec, int start, int limit) {     
      String file;
      String host;
      String ref;      
      //Set the defaults
      String protocol = url.getProtocol();
      host = url.getHost();
      int port = url.getPort();
      file = url.getFile();
      ref = url.getRef();     
      
      int i = start;
      
      int x = spec.indexOf(':', i);
      int y = spec.indexOf("//", i);
      // A colon counts as ending a scheme only if no '/', '?' or '#' comes before it.
      if (x != -1 && spec.substring(i, x).matches("[^/?#]*")) {
         // A scheme is taken only when its colon comes before "//" and before any '/', '?' or '#'.
         // With no "//", parsing resumes after the colon.
         if (x < y) {
            protocol = spec.substring(i, x);
            // i stays on the colon, so the later searches for "//" and for a port colon start
            // there.
            i = x;
         } else if (y == -1) {
            i = x + 1;
         }
      }
      // process authority
      y = spec.indexOf("//", i);
      if (y != -1) {
         // "///" means an empty authority: the host keeps its default and the path starts at the
         // third slash.
         if (spec.startsWith("///", y)) {
            i = y + 2;
         } else {
            y += 2;
            int end = spec.indexOf('/', y);
            if (end == -1) {
               end = spec.indexOf('#', y);
               if (end == -1)
                  end = limit;
            }
            // a colon inside the authority ends the host
            int colon = spec.lastIndexOf(':', end);
            if (colon >= y)
               end = colon;
            host = spec.substring(y, end);
            i = end;
         }
      }
      
      // the colon that ends the host introduces the port; without "//" there is none. A
      // non-numeric port keeps the default.
      int colon = y == -1 ? -1 : spec.lastIndexOf(':', i);
      // Continuing that example, the colon at 8 lies past the "//" at 5, so the port text runs
      // from 9 to the '/' at 11 and parses as 80.
      if (colon > y) {
         i = colon + 1;
         int end = spec.indexOf('/', i);
         if (end == -1) {
            end = spec.indexOf('#', i);
            if (end == -1) {
               end = limit;
            }
         }
         try {
            port = Integer.parseInt(spec.substring(i, end));
         } catch (NumberFormatException nfe) {
            //Nothing to do. The default port is kept.
         }         
         i = end;
      }
      y = spec.indexOf('#', i);
      if (y == -1) {
         y = limit;
      }
      // Keeps i from passing the fragment start, so the substring below never has a negative
      // length.
      if (i > y) {
         i = y;
      }
      String tempFile = spec.substring(i, y);
      
      if (tempFile.length() == 0) {
         // An empty path becomes "/", and the fragment default is kept unless a '#' follows.
         file = "/";
      } else if (tempFile.charAt(0) == '/') {
         file = tempFile;
         ref = null;
      } else {
         int q = file.indexOf('?');
         if (q == -1) {
            // A relative path replaces the last segment of the base file: "/a/b.html" with
            // "c.html" gives "/a/c.html".
            file = file.substring(0, file.lastIndexOf('/')+1) + tempFile;
         } else {            
            // When the base has a query, the last '/' is searched for before the '?', so a slash
            // inside the query is ignored.
            file = file.substring(0, file.lastIndexOf('/', q)+1) + tempFile;
         }
         ref = null;
      }
            
      y = spec.indexOf("#", y);
      if (y != -1) {
         // The fragment is everything after '#' up to limit, overriding any earlier ref.
         ref = spec.substring(y+1, limit);
      }
      
      setURL(url, protocol, host, port, file, ref);
   }

   protected void setURL(URL url, String protocol, String host, int port, String file, String ref) {
      url.set(protocol, host, port, file, ref);
   }

   protected String toExternalForm(URL url) {
      // The output always uses "://" with the host, adding the port only when it is not -1.
      String ret = (url.getProtocol() + "://" + url.getHost());
      if (url.getPort() != -1)
         ret += ":" + url.getPort();
      ret += url.getFile();
      if (url.getRef() != null)
         ret += "#" + url.getRef();
      return ret;
   }
}
