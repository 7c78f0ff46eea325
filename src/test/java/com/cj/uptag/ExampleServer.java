package com.cj.uptag;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts embedded Tomcat on localhost:8080 with the example web application,
 * which the build copies from src/example/webapp to target/example.
 * Uploaded files are saved in target/uploads, outside the served folder.
 */
public class ExampleServer {

  public static void main(String[] args) throws Exception {
    start(8080);
    System.out.println("Open http://localhost:8080/upload.jsp");
  }

  /**
   * Starts Tomcat with the example at the root context; port 0 takes a free port.
   */
  static Tomcat start(int port) throws Exception {
    Tomcat tomcat=new Tomcat();
    tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
    tomcat.setHostname("localhost");
    tomcat.setPort(port);
    tomcat.getConnector().setProperty("address","localhost");
    new File("target/uploads").mkdirs();
    addWebapp(tomcat,"","target/example");
    tomcat.start();
    return tomcat;
  }

  /**
   * Adds a web application whose pages find the tag library descriptor
   * in META-INF of the classpath, as they would in the library's jar.
   */
  static Context addWebapp(Tomcat tomcat,String path,String dir) {
    Context ctx=tomcat.addWebapp(path,new File(dir).getAbsolutePath());
    ctx.setParentClassLoader(ExampleServer.class.getClassLoader());
    StandardJarScanner scanner=new StandardJarScanner();
    scanner.setScanAllDirectories(true);
    ctx.setJarScanner(scanner);
    return ctx;
  }
}
