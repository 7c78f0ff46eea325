/*
 * Tests the upload tags end to end: Tomcat starts once for the class on a free port, with the
 * example application at the root and the test pages under /t, and each test sends hand-built
 * multipart requests through one shared HttpClient. The tests then check the rendered HTML and the
 * bytes written to disk. The field, file and part helpers build each part as raw bytes, post joins
 * the parts and closes them with the final boundary, and every request goes out through send. All
 * requests depend on base, which startTomcat sets before any test runs.
 */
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the tags in JSP pages served by embedded Tomcat:
 * the example application at the root, test pages under /t.
 */
public class UploadTagsTest {
  /**
   * Written before every part and, with a trailing "--", after the last one; the same value goes
   * into the Content-Type header, so the two must match.
   */
  private static final String BOUNDARY="xYzBoUnDaRy";
  private static final Path UPLOADS=Paths.get("target/uploads");
  /**
   * Directory served at /t; the tests read the files the test pages save back from here.
   */
  private static final Path PAGES=Paths.get("target/test-pages");
  private static Tomcat tomcat;
  private static String base;
  private static HttpClient client=HttpClient.newHttpClient();

  @BeforeClass
  public static void startTomcat() throws Exception {
    // Port 0 lets Tomcat pick a free port, so the real port has to be read from the connector
    // after start.
    tomcat=ExampleServer.start(0);
    ExampleServer.addWebapp(tomcat,"/t",PAGES.toString());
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
    // 400 numbered lines give 9×2 + 90×3 + 301×4 = 1492 bytes, which the assertion takes from
    // text.length.
    for(int i=1;i<=400;i++) lines.append(i).append('\n');
    byte[] text=bytes(lines.toString());
    byte[] data=new byte[300000];
    // The fixed seed makes the 300000 binary bytes the same on every run.
    new Random(7).nextBytes(data);
    String page=post("/upload.jsp",
      field("comment","a note & more"),
      file("file1","ex-a.txt","text/plain",text),
      file("file2","ex-b.bin","application/octet-stream",data)).body();
    assertTrue(page,page.contains("File 1: ex-a.txt, type text/plain,\nsaved, "+text.length+" bytes"));
    assertTrue(page,page.contains("File 2: ex-b.bin, type application/octet-stream,\nsaved, 300000 bytes"));
    assertTrue(page,page.contains("Files: 2"));
    // The raw & in the field value must come back escaped as &amp;.
    assertTrue(page,page.contains("Comment: a note &amp; more"));
    assertArrayEquals(text,Files.readAllBytes(UPLOADS.resolve("ex-a.txt")));
    assertArrayEquals(data,Files.readAllBytes(UPLOADS.resolve("ex-b.bin")));

    // A GET renders only the form, with no result block.
    String form=get("/upload.jsp").body();
    assertTrue(form,form.contains("enctype=\"multipart/form-data\""));
    assertFalse(form,form.contains("Files:"));
  }

  //======================================================== isMultiPart
  @Test
  public void isMultiPartEvaluatesItsBodyOnlyForAMultipartPost() throws Exception {
    assertFalse(get("/t/files.jsp").body().contains("multi"));
    assertFalse(postAs("/t/files.jsp","application/x-www-form-urlencoded",bytes("a=1")).body().contains("multi"));
    // The header is in mixed case and the body holds only the closing delimiter (zero parts), yet
    // the page still counts as multipart.
    String page=postAs("/t/files.jsp","MULTIPART/Form-Data; boundary="+BOUNDARY,bytes("--"+BOUNDARY+"--\r\n")).body();
    assertTrue(page,page.contains("multi"));
  }

  //======================================================== parse
  @Test
  public void parseStoresFieldsAndSkipsItsBodyWithoutFiles() throws Exception {
    String page=post("/t/files.jsp",field("a","1"),field("r","x"),field("r","y"),field("r","z"),
      field("m","l1\r\nl2\nl3")).body();
    // "[1|" would open the first file's block, so its absence shows the body never ran without
    // files.
    assertFalse(page,page.contains("[1|"));
    for(String s : new String[] { "count=0", "a=1;", "r=[x, y, z];", "m=l1l2l3;" }) assertTrue(page,page.contains(s));
    // A plain GET is not multipart; status 200 and "finished" show the page went on past the tag.
    HttpResponse<String> bare=get("/t/errors.jsp?t=bare");
    assertEquals(200,bare.statusCode());
    assertTrue(bare.body(),bare.body().contains("finished"));
  }

  @Test
  public void parseRunsItsBodyOncePerNamedFile() throws Exception {
    // Parts with an empty filename are not counted: count=3, and indices 1 to 3 go only to f1, f2
    // and f3.
    String page=post("/t/files.jsp",
      file("e","","application/octet-stream",new byte[0]),
      field("before","b"),
      file("f1","dir/R&D.txt","text/plain; charset=\"utf-8\"; format=flowed",bytes("1\n2")),
      file("e","","application/octet-stream",new byte[0]),
      file("f2","skip.txt","text/plain",bytes("not saved")),
      field("after","a"),
      file("f3","C:\\dir\\two.txt","image/png",bytes("2"))).body();
    // Both slash and backslash directories are dropped from the name, and the escaped name and
    // type come before their raw forms.
    assertTrue(page,page.contains("[1|R&amp;D.txt|text/plain; charset=&quot;utf-8&quot;; format=flowed||R&D.txt|text/plain; charset=\"utf-8\"; format=flowed|"));
    // The skip.txt block ends after its type, with no path or size, because this file is not
    // saved.
    assertTrue(page,page.contains("[2|skip.txt|text/plain||skip.txt|text/plain]"));
    assertTrue(page,page.contains("[3|two.txt|image/png||two.txt|image/png|"));
    for(String s : new String[] { "count=3", "before=b;", "after=a;" }) assertTrue(page,page.contains(s));
    assertArrayEquals(bytes("2"),Files.readAllBytes(PAGES.resolve("two.txt")));
  }

  //======================================================== saveFile
  @Test
  public void saveFileResolvesItsPathAndReplacesAFile() throws Exception {
    byte[] content=bytes("a\n-b");
    Files.createDirectories(PAGES.resolve("sub"));
    // Each pair is a query string and the expected saved path under PAGES: no p keeps the upload's
    // name, a directory p keeps the name inside it, and a file p renames it.
    String[][] cases={ { "", "lone.txt" }, { "?p=sub", "sub/lone.txt" },
      { "?p=renamed.txt", "renamed.txt" }, { "?p=sub/other.txt", "sub/other.txt" } };
    for(String[] c : cases) {
      Path saved=PAGES.resolve(c[1]);
      // A longer existing file makes the full-content comparison catch any leftover tail if the
      // save did not replace the file.
      Files.write(saved,bytes("an older and longer file"));
      String page=post("/t/files.jsp"+c[0],file("f","lone.txt",null,content)).body();
      // The part has no Content-Type, so its type slot reads undefined; the groups capture the
      // saved path and the size.
      Matcher m=Pattern.compile("\\|undefined\\|([^|]*)\\|(\\d+)\\]").matcher(page);
      assertTrue(page,m.find());
      // Resolving against PAGES accepts either a relative or an absolute reported path.
      assertEquals(c[0],saved.toAbsolutePath(),PAGES.resolve(m.group(1)).toAbsolutePath());
      assertEquals(c[0],String.valueOf(content.length),m.group(2));
      assertArrayEquals(c[0],content,Files.readAllBytes(saved));
    }
  }

  @Test
  public void saveFileWritesAtMostMaxSizeBytes() throws Exception {
    // With max=5, the 10-byte and 8-byte files are cut to 5 bytes, and the 3-byte file is kept
    // whole.
    String page=post("/t/files.jsp?max=5",
      file("f1","max1.txt","text/plain",bytes("ab\ncdef\ngh")),
      file("f2","max2.txt","text/plain",bytes("abcdefgh")),
      file("f3","max3.txt","text/plain",bytes("xyz"))).body();
    // Each reported size is matched by the text just before the next block opens.
    assertTrue(page,page.contains("|5][2|") && page.contains("|5][3|") && page.contains("|3]"));
    assertArrayEquals(bytes("ab\ncd"),Files.readAllBytes(PAGES.resolve("max1.txt")));
    assertArrayEquals(bytes("abcde"),Files.readAllBytes(PAGES.resolve("max2.txt")));
    assertArrayEquals(bytes("xyz"),Files.readAllBytes(PAGES.resolve("max3.txt")));
  }

  //======================================================== Error paths
  @Test
  public void tagsOutsideParseAndASecondSaveEndInTheirException() throws Exception {
    // name, type and save are used outside parse; twice saves the same file twice.
    String[][] cases={ { "name", "Could not find ancestor parseTag" }, { "type", "Could not find ancestor parseTag" },
      { "save", "Could not find an ancestor parseTag" }, { "twice", "Current file has been saved already" } };
    for(String[] c : cases) {
      HttpResponse<String> r=post("/t/errors.jsp?t="+c[0],file("f","twice.txt",null,bytes("x")));
      assertEquals(c[0],500,r.statusCode());
      assertTrue(r.body(),r.body().contains("JspException: "+c[1]));
      // The missing "finished" shows the exception stopped the page.
      assertFalse(r.body(),r.body().contains("finished"));
    }
  }

  //======================================================== Helpers
  private static byte[] field(String name,String value) {
    return part("Content-Disposition: form-data; name=\""+name+"\"",bytes(value));
  }

  private static byte[] file(String name,String fileName,String type,byte[] content) {
    String headers="Content-Disposition: form-data; name=\""+name+"\"; filename=\""+fileName+"\"";
    // A null type leaves the Content-Type header out entirely.
    if( type!=null ) headers+="\r\nContent-Type: "+type;
    return part(headers,content);
  }

  private static byte[] part(String headers,byte[] content) {
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    // The blank line ends the headers, and the CRLF after the content comes before the next
    // delimiter.
    out.writeBytes(bytes("--"+BOUNDARY+"\r\n"+headers+"\r\n\r\n"));
    out.writeBytes(content);
    out.writeBytes(bytes("\r\n"));
    return out.toByteArray();
  }

  private static HttpResponse<String> post(String path,byte[]... parts) throws Exception {
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    for(byte[] p : parts) out.writeBytes(p);
    // Closing delimiter that ends the multipart body.
    out.writeBytes(bytes("--"+BOUNDARY+"--\r\n"));
    return postAs(path,"multipart/form-data; boundary="+BOUNDARY,out.toByteArray());
  }

  private static HttpResponse<String> postAs(String path,String contentType,byte[] body) throws Exception {
    // Takes any content type, so tests can send bodies that are not multipart.
    return send(HttpRequest.newBuilder(URI.create(base+path))
      .header("Content-Type",contentType)
      .POST(HttpRequest.BodyPublishers.ofByteArray(body)));
  }

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static HttpResponse<String> get(String path) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base+path)).GET());
  }

  private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    // The response body is decoded to a String for the text assertions.
    return client.send(request.build(),HttpResponse.BodyHandlers.ofString());
  }
}
