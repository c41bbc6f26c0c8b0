/*
 * Saves an HTTP client cookie store to a file with Java serialization and loads one back into a
 * CentralCookieStore, reading through a filter that accepts only the listed packages and classes.
 * It can also find one cookie by exact name and domain, and print a store's cookies or an array of
 * headers to standard output. Loading and saving return a cookie count, or -1 on failure. Loading
 * also stamps the receiving store's update time with the current clock, so a reader that compares
 * that time with its own copy can tell the store has changed.
 */
package com.valrorio.central;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.core5.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralHelpers {
  private static final Logger logger = LoggerFactory.getLogger(CentralHelpers.class);

  /**
   * Each pattern matches classes in that package, or the named class. The final "!*" rejects every
   * class not accepted earlier, so the file's object graph can only use these types.
   */
  private static final ObjectInputFilter cookieFileFilter = ObjectInputFilter.Config.createFilter(
    "java.lang.*;java.util.*;java.time.*;" +
    "org.apache.hc.client5.http.cookie.*;org.apache.hc.client5.http.impl.cookie.*;" +
    "com.valrorio.central.CentralCookieStore;!*");

  /**
   * Returns the number of cookies read from the file, or -1 if the file can't be opened or read.
   * It also returns -1 if the filter rejects a class or the object is not a BasicCookieStore; the
   * ClassCastException is caught by the Throwable clause.
   */
  public static int loadCookies(String filename, CentralCookieStore centralCookieStore) {
    CookieStore fileCookieStore = null;
    try (FileInputStream fileIn = new FileInputStream(filename);
         ObjectInputStream in = new ObjectInputStream(fileIn)) {
      // Set before readObject so that every class in the graph is checked while it is read.
      in.setObjectInputFilter(cookieFileFilter);
      fileCookieStore = (BasicCookieStore)in.readObject();
    } catch (IOException i) {
      return -1;
    } catch (ClassNotFoundException c) {
      return -1;
    } catch (Throwable t) {
      return -1;
    }
    Cookie[] cookies = new Cookie[0];
    // The zero-length array only supplies the element type; toArray allocates one of the right
    // size.
    cookies = fileCookieStore.getCookies().toArray(cookies);
    // Adds to whatever the store already holds rather than replacing it. The return value counts
    // only the cookies from the file, not the store's new total.
    centralCookieStore.addCookies(cookies);
    centralCookieStore.setUpdatedAt(System.currentTimeMillis());
    logger.debug("loaded cookies: {} {}", filename, centralCookieStore);
    return cookies.length;
  }

  /**
   * Creates or truncates the file and serializes the whole store object. Returns the store's
   * cookie count after writing, or -1 on any IOException.
   */
  public static int saveCookies(CookieStore cookieStore, String filename) {
    try (FileOutputStream fileOut = new FileOutputStream(filename);
         ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
      out.writeObject(cookieStore);
      logger.debug("saved cookies: {} {}", filename, cookieStore);
      return cookieStore.getCookies().size();
    } catch (IOException i) {
      return -1;
    }
  }

  /**
   * Returns the first cookie whose name and domain both match exactly and case-sensitively, or
   * null if none does.
   */
  public static Cookie getCookie(CookieStore cookieStore, String name, String domain) {
    for (Cookie cookie : cookieStore.getCookies()) {
      if (cookie.getName().equals(name) && cookie.getDomain().equals(domain)) {
        return cookie;
      }
    }
    return null;
  }

  /**
   * Prints one cookie per line between two marker lines, in the order the store returns them.
   */
  public static void dumpCookies(CookieStore cookieStore) {
    System.out.println("________");
    List<Cookie> cookieList = cookieStore.getCookies();
    for (Cookie cookie : cookieList) {
      System.out.println("" + cookie);
    }
    System.out.println("---");
  }

  public static void dumpHeaders(Header[] headers) {
    System.out.println("...");
    for (Header header : headers) {
      System.out.println("header: " + header.toString());
    }
    System.out.println("...");
  }

}
