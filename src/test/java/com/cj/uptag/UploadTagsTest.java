package com.cj.uptag;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the tags in JSP pages served by embedded Tomcat:
 * the example application at the root, test pages under /t.
 */
public class UploadTagsTest {
  private static final String BOUNDARY="xYzBoUnDaRy";
  private static final Path EXAMPLE=Paths.get("target/example");
  private static Tomcat tomcat;
  private static String base;
  private static HttpClient client=HttpClient.newHttpClient();

  @BeforeClass
  public static void startTomcat() throws Exception {
    tomcat=ExampleServer.start(0);
    base="http://localhost:"+tomcat.getConnector().getLocalPort();
  }

  @AfterClass
  public static void stopTomcat() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  //======================================================== Example page
  @Test
  public void examplePageSavesTwoFilesAndKeepsTheField() throws Exception {
    StringBuilder lines=new StringBuilder();
    for(int i=1;i<=400;i++) lines.append(i).append('\n');
    byte[] text=lines.toString().getBytes(StandardCharsets.UTF_8);
    byte[] data=new byte[300000];
    new Random(7).nextBytes(data);
    String page=post("/upload.jsp",
      field("comment","a note"),
      file("file1","ex-a.txt","text/plain",text),
      file("file2","ex-b.bin","application/octet-stream",data)).body();
    assertTrue(page,page.contains("File 1: ex-a.txt, type text/plain,\nsaved as uploads/ex-a.txt, "+text.length+" bytes"));
    assertTrue(page,page.contains("File 2: ex-b.bin, type application/octet-stream,\nsaved as uploads/ex-b.bin, 300000 bytes"));
    assertTrue(page,page.contains("Files: 2"));
    assertTrue(page,page.contains("Comment: a note"));
    assertArrayEquals(text,Files.readAllBytes(EXAMPLE.resolve("uploads/ex-a.txt")));
    assertArrayEquals(data,Files.readAllBytes(EXAMPLE.resolve("uploads/ex-b.bin")));

    String form=get("/upload.jsp").body();
    assertTrue(form,form.contains("enctype=\"multipart/form-data\""));
    assertFalse(form,form.contains("Files:"));
  }

  //======================================================== Helpers
  private static byte[] field(String name,String value) {
    return part("Content-Disposition: form-data; name=\""+name+"\"",value.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] file(String name,String fileName,String type,byte[] content) {
    String headers="Content-Disposition: form-data; name=\""+name+"\"; filename=\""+fileName+"\"";
    if( type!=null ) headers+="\r\nContent-Type: "+type;
    return part(headers,content);
  }

  private static byte[] part(String headers,byte[] content) {
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    out.writeBytes(("--"+BOUNDARY+"\r\n"+headers+"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    out.writeBytes(content);
    out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  private static HttpResponse<String> post(String path,byte[]... parts) throws Exception {
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    for(byte[] p : parts) out.writeBytes(p);
    out.writeBytes(("--"+BOUNDARY+"--\r\n").getBytes(StandardCharsets.UTF_8));
    return send(HttpRequest.newBuilder(URI.create(base+path))
      .header("Content-Type","multipart/form-data; boundary="+BOUNDARY)
      .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())));
  }

  private static HttpResponse<String> get(String path) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base+path)).GET());
  }

  private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return client.send(request.build(),HttpResponse.BodyHandlers.ofString());
  }
}
