package com.cj.uptag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This is a handler for the parse tag.
 *
 * It reads the body of a multipart request. Plain form fields are
 * stored as request attributes; repeated field names become String arrays.
 * For every uploaded file the body of this tag is evaluated once, and the
 * getName, getType and saveFile tags inside the body work on that file.
 * A file that is not saved in the body is skipped.
 *
 * Line breaks at the end of each line of a form field value are removed.
 *
 * <ul>
 *   <li> id=string -- Name of a page scope variable which holds
 *   the number of uploaded files seen so far.</li>
 * </ul>
 *
 * @see getNameTag
 * @see getTypeTag
 * @see saveFileTag
 */
public class parseTag extends BodyTagSupport {
  private String id=null;

  private String name=null;
  private String contentType=null;
  private boolean saved=false;
  //Hopefully this does not overflow someday ...
  private int count=0;

  //Variables controlling parsing state in doAfterBody
  private ServletInputStream in;
  private String charEncoding=null;
  private String delimeter=null;

  //system-dependent newline;
  private static String newline=System.getProperty("line.separator");
  private static String separator=System.getProperty("file.separator");

  //Variables for unique file rename
  private static Object uniqueIdLock=new Object();
  private static Object renameLock=new Object();
  private static Random r=new Random();
  private final static int HOW_LONG=7;

  //======================================================== Attributes
  public void setId(String id) {
    this.id=id;
  }

  public String getId() {
    return id;
  }

  //======================================================== Notification of progress
 /**
  * Returns the name of the current uploaded file,
  * or null if none has been found.
  */
  public String getName() {
    return name;
  }

  /**
   * Returns the content type of the current uploaded file,
   * or "undefined" if none is known.
   */
  public String getType() {
    if( contentType==null ) return "undefined";
    return contentType;
  }

  public void setSaved(boolean saved) {
    this.saved=saved;
  }

  /**
   * Returns true if current input has been saved to a file.
   */
  public boolean getSaved() {
    return saved;
  }

 /**
  * Reads form fields into request attributes until the
  * first uploaded file is found, then evaluates the body.
  * The body is skipped if no uploaded file is found.
  */
  public int doStartTag() throws JspException {
    HttpServletRequest req=(HttpServletRequest)pageContext.getRequest();
    byte[] buffer=new byte[4096];
    int[] indicator=new int[1];
    boolean onceRead=false;
    StringBuffer formfield=new StringBuffer("");
    count=0;

    try {
      in=req.getInputStream();
    } catch(Exception e) {
      throw new JspException(e.toString());
    }
    charEncoding=req.getCharacterEncoding();
    delimeter=req.getContentType();
    //Without a content type there is no multipart data to read.
    if( delimeter==null ) return SKIP_BODY;
    int index=delimeter.indexOf("boundary=");
    if( index!=-1 ) {
      // get the boundary string
      delimeter=delimeter.substring(index+9);//9 for "boundary="
      delimeter="--"+delimeter;
    }

    String line=readLine(buffer,indicator,in,charEncoding);
    while(line!=null) {
      if( onceRead ) {
        line=readLine(buffer,indicator,in,charEncoding);
        if( line==null ) break; //End of stream
      }
      onceRead=true;
      if( line.startsWith(delimeter)==false || buffer[0]!='-' ) continue;
      line=readLine(buffer,indicator,in,charEncoding);
      if( line==null ) break; //End of stream
      index=line.indexOf("filename=");
      if( index > 0 ) {
       // Stop right here, go to the body of the uptag tag.
       // Scan the input to see if it is content type or a blank line.
       // We know it can't be a delimiter.
       line=line.substring(index+10);
       index=line.indexOf("\"");
       if( index==0 ) {
        //Filename is empty string, so skip this part.
        line=readLine(buffer,indicator,in,charEncoding);
        index=line.indexOf("Content-Type");
        if( index>=0 ) {
          contentType=getContentType(line.substring(index+12));//toss Content-Type:
          line=readLine(buffer,indicator,in,charEncoding);
        }
        onceRead=true;
        continue;
       }
       saved=false;
       name=getFileName(line.substring(0,index));
       count++;
       line=readLine(buffer,indicator,in,charEncoding);
       index=line.indexOf("Content-Type");
       if( index>=0 ) {
         contentType=getContentType(line.substring(index+12));//toss Content-Type:
         //toss a blank line
         line=readLine(buffer,indicator,in,charEncoding);
       }
       if( this.id!=null ) pageContext.setAttribute(this.id,new Integer(count),pageContext.PAGE_SCOPE);
       return EVAL_BODY_TAG;
      }

      //At this point we are dealing with a form field.
      index=line.indexOf("name=");
      String fieldname="";
      if( index > 0 ) {
       line=line.substring(index+6);
       index=line.indexOf("\"");
       if( index > 0 ) fieldname=line.substring(0,index);
      }

      line=readLine(buffer,indicator,in,charEncoding);//Toss blank line
      if( fieldname.length()==0 ) {
        //Rare, not to be expected in a field name
       line=readLine(buffer,indicator,in,charEncoding);
       onceRead=true;
       continue;//eat rest of this field, loop around again.
      }

      formfield.setLength(0);
      while( true ) {
        line=readLine(buffer,indicator,in,charEncoding);
        //We could have arrived at end of stream.
        if( line==null ) break;
        //At the next delimeter we are done.
        if( line.startsWith(delimeter) && buffer[0]=='-' ) break;
        //Some browsers just send \n to the stream at newlines.
        //In any case, always strip out at least \n from the end of all but blank strings.
        //Then strip out \r also.
        if( line.length()!=0 ) {
          if( line.charAt(line.length()-1)=='\n' ) line=line.substring(0,line.length()-1);
          if( line.length()!=0 && line.charAt(line.length()-1)=='\r' ) line=line.substring(0,line.length()-1);
        }
        formfield.append(line);
      }
      setAttribute(req,fieldname,formfield.toString());
      //if line==null we are at end of stream
      if( line==null ) break;
      //The delimeter just read starts the next part.
      onceRead=false;
    }
    if( this.id!=null ) pageContext.setAttribute(this.id,new Integer(count),pageContext.PAGE_SCOPE);
    return (count==0) ? SKIP_BODY : EVAL_BODY_TAG;
  }

  /**
   * If the current file was not saved, its data is skipped.
   * Then parsing goes on as in doStartTag: form fields are stored
   * and the body is evaluated again for the next uploaded file.
   * At the end of the stream the body content is written out.
   */
  public int doAfterBody() throws JspException {
    HttpServletRequest req=(HttpServletRequest)pageContext.getRequest();
    byte[] buffer=new byte[4096];
    int[] indicator=new int[1];
    StringBuffer formfield=new StringBuffer("");
    String line;

    if( saved==false ) {
      while(true) {
        line=readLine(buffer,indicator,in,charEncoding);
        if( line==null ) break; //End of stream
        if( line.startsWith(delimeter) && buffer[0]=='-' ) break;
      }
      if( line==null ) {
        try {
          getBodyContent().writeOut(getPreviousOut());
          return SKIP_BODY;
        } catch(Exception e) {
          throw new JspException(e.toString());
        }
      }
    }
    saved=false;
    while(true) {
      line=readLine(buffer,indicator,in,charEncoding);
      if( line==null ) break; //End of stream
      int index=line.indexOf("filename=");
      if( index > 0 ) {
       // Stop right here, go to the body of the uptag tag.
       // Scan the input to see if it is content type or a blank line.
       // We know it can't be a delimiter.
        line=line.substring(index+10);
        index=line.indexOf("\"");
        if( index==0 ) {
          //Filename is empty string, so skip this part.
          while(true) {
            line=readLine(buffer,indicator,in,charEncoding);
            if( line==null ) break; //End of stream
            if( line.startsWith(delimeter) && buffer[0]=='-' ) break;
          }
          if( line==null ) {
            try {
              getBodyContent().writeOut(getPreviousOut());
              return SKIP_BODY;
            } catch(Exception e) {
              throw new JspException(e.toString());
            }
          }
          //skipped up to the next delimeter
          continue;//while true
        }
        name=getFileName(line.substring(0,index));
        count++;
        line=readLine(buffer,indicator,in,charEncoding);
        index=line.indexOf("Content-Type");
        if( index>=0 ) {
          contentType=getContentType(line.substring(index+12));//toss Content-Type:
          //toss a blank line
          line=readLine(buffer,indicator,in,charEncoding);
        }
        if( this.id!=null ) pageContext.setAttribute(this.id,new Integer(count),pageContext.PAGE_SCOPE);
        return EVAL_BODY_AGAIN;
      }

      //At this point we are dealing with a form field.
      index=line.indexOf("name=");
      String fieldname="";
      if( index > 0 ) {
       line=line.substring(index+6);
       index=line.indexOf("\"");
       if( index > 0 ) fieldname=line.substring(0,index);
      }

      line=readLine(buffer,indicator,in,charEncoding);//Toss blank line
      if( fieldname.length()==0 ) {
        //Rare, not to be expected in a field name
       readLine(buffer,indicator,in,charEncoding);//toss blank line
       readLine(buffer,indicator,in,charEncoding);//toss file content type
       continue;//eat rest of this field, loop around again.
      }
      formfield.setLength(0);
      while( true ) {
        line=readLine(buffer,indicator,in,charEncoding);
        //We could have arrived at end of stream.
        if( line==null ) break;
        //At the next delimeter we are done.
        if( line.startsWith(delimeter) && buffer[0]=='-' ) break;
        //Some browsers just send \n to the stream at newlines.
        //In any case, always strip out at least \n from the end of all but blank strings.
        //Then strip out \r also.
        if( line.length()!=0 ) {
          if( line.charAt(line.length()-1)=='\n' ) line=line.substring(0,line.length()-1);
          if( line.length()!=0 && line.charAt(line.length()-1)=='\r' ) line=line.substring(0,line.length()-1);
        }
        formfield.append(line);
      }
      setAttribute(req,fieldname,formfield.toString());
      //We know that the stream is at a delimeter or by some chance at end of stream.
    }//while true
    if( line==null ) {
    try {
      getBodyContent().writeOut(getPreviousOut());
      return SKIP_BODY;
    } catch(Exception e) {
      throw new JspException(e.toString());
    }
   }
   return EVAL_BODY_AGAIN;//There are more files / fields
  }

  /**
   * Make sure we are aware of the number of
   * parsed upload files.
   *
   * Also does some cleanup of class fields.
   */
  public int doEndTag() throws JspException {
    if( this.id!=null ) pageContext.setAttribute(this.id,new Integer(count),pageContext.PAGE_SCOPE);
    dropData();
    return EVAL_PAGE;
  }

  //======================================================== Public utility method
  /**
   * Saves the current uploaded file, returning the path
   * of the saved file at [0] and the number of bytes
   * written at [1].
   *
   * Without loc the file keeps its uploaded name and is
   * saved in the directory of the current page. loc may name
   * a directory, a plain file name (saved in the directory of
   * the current page) or a path to a file. Relative paths are
   * resolved against the web application root. If the file
   * exists it is replaced. If maxSize is given, at most that
   * many bytes are written.
   */
  public Object[] saveFile(String loc,Long maxSize) throws JspException {
    Object[] res=new Object[] { null, new Long(0) };
    long totalWrite=0;
    long goodBytes=0;
    byte[] buffer=new byte[4096];
    byte[] lastBuffer=new byte[4096];
    int[] indicator=new int[1];
    int[] lastIndicator=new int[1];
    FileOutputStream resultStream=null;
    boolean keepWriting=true;
    saved=true;

    if( maxSize!=null ) {
      goodBytes=maxSize.longValue();
      if( goodBytes<=0 ) keepWriting=false;
    }

    HttpServletRequest req=(HttpServletRequest)pageContext.getRequest();
    String currentPage=req.getServletPath();
    String webSavePath=pageContext.getServletContext().getRealPath(currentPage);
    if( webSavePath==null ) {
        webSavePath=((File)pageContext.getServletContext().getAttribute("javax.servlet.context.tempdir")).getAbsolutePath();
    }
    String myPath=getDirectory(webSavePath);
    //The directory of the current page becomes
    //the default destination for writing, unless
    //a path is set at loc.

    String myDir,myFileName;
    if( loc==null ) {
      myDir=myPath;
      myFileName=name;
    }
    else {
      File directoryTest=lookupFile(loc);
      if( directoryTest==null ) throw new JspException("Could not save file. Path is "+loc);
      if(directoryTest.isDirectory()) {
        myDir=loc;
        myFileName=name;
      }
      else {
        if( loc.indexOf("/")>=0 || loc.indexOf("\\")>=0 ) {
         myDir=getDirectory(loc);
         myFileName=getFileName(loc);
        }
        else {
         myDir=myPath;
         myFileName=loc; //Create the file in this directory, and
         //possibly overwrite a file that already has this name.
        }
      }
    }

    try {
      String myTempFileName=getUniqueId();
      String line=null;
      String lastLine=null;
      File tempFile=lookupFile(myDir+separator+myTempFileName);
      resultStream=new FileOutputStream(tempFile);
      while( true ) {
        line=readLine(buffer,indicator,in,charEncoding);
        if( line==null ) break; //End of stream
        if( line.indexOf(delimeter)==0 && buffer[0]=='-' ) break;
        if( lastLine!=null ) {
          if( maxSize==null ) {
            resultStream.write(lastBuffer,0,lastIndicator[0]);
            resultStream.flush();
            totalWrite+=lastIndicator[0];
          }
          else if( keepWriting ){
            if( totalWrite+lastIndicator[0] < goodBytes ) {
              resultStream.write(lastBuffer,0,lastIndicator[0]);
              resultStream.flush();
              totalWrite+=lastIndicator[0];
            }
            //Add up to include last char before limit, across writes
            else if( totalWrite+lastIndicator[0] == goodBytes ) {
              resultStream.write(lastBuffer,0,lastIndicator[0]);
              resultStream.flush();
              totalWrite=goodBytes;
              keepWriting=false;
            }
            else {//Overflow. Write up to include last char needed, not one more
              resultStream.write(lastBuffer,0,(int)(goodBytes-totalWrite));
              resultStream.flush();
              totalWrite=goodBytes;
              keepWriting=false;
            }
          }
        }
       lastLine=readLine(lastBuffer,lastIndicator,in,charEncoding);
       if( lastLine==null ) break; //End of stream
       if( lastLine.indexOf(delimeter)==0 && lastBuffer[0]=='-' ) break;
       if( maxSize==null ) {
          resultStream.write(buffer,0,indicator[0]);
          resultStream.flush();
          totalWrite+=indicator[0];
        }
        else if( keepWriting ){
          if( totalWrite+indicator[0] < goodBytes ) {
            resultStream.write(buffer,0,indicator[0]);
            resultStream.flush();
            totalWrite+=indicator[0];
          }
          //Add up to include last char before limit, across writes
          else if( totalWrite+indicator[0] == goodBytes ) {
            resultStream.write(buffer,0,indicator[0]);
            resultStream.flush();
            totalWrite=goodBytes;
            keepWriting=false;
          }
          else {//Overflow. Write up to include last char needed, not one more
            resultStream.write(buffer,0,(int)(goodBytes-totalWrite));
            resultStream.flush();
            totalWrite=goodBytes;
            keepWriting=false;
          }
        }
      }
      //At this point we are either at end of stream or done

      if( keepWriting==true ) {
      //Write the held-back lines without the line break before the delimeter.
       int headlen=0;
       if( newline.length()==1 ) headlen=2; else headlen=1;
       if( lastLine!=null ) {
        if( lastLine.indexOf(delimeter)!=0 ) {
          if( lastIndicator[0] > (newline.length()*headlen) ) {
            int tail=lastIndicator[0]-newline.length()*headlen;
            if( maxSize!=null && totalWrite+tail > goodBytes ) tail=(int)(goodBytes-totalWrite);
            resultStream.write(lastBuffer,0,tail);
            totalWrite=totalWrite+tail;
          }
        }
      }
      if( line!=null ) {
        if( line.indexOf(delimeter)!=0 ) {
          if( indicator[0] > newline.length()*headlen) {
              int tail=indicator[0]-newline.length()*headlen;
              if( maxSize!=null && totalWrite+tail > goodBytes ) tail=(int)(goodBytes-totalWrite);
              resultStream.write(buffer,0,tail);
              totalWrite=totalWrite+tail;
          }
        }
      }
    }//if keepWriting==true
    resultStream.flush();
    resultStream.close();
    try {
      synchronized(renameLock) {
      File newFile=lookupFile(myDir+separator+myFileName);
      res[0]=myDir+separator+myFileName;
      try {
        newFile.delete();
      }catch(Exception e) {
        }
      if( tempFile.renameTo(newFile)==false ) {
        tempFile.delete();
        throw new JspException("Could not save file");
      }
      res[1]=new Long(totalWrite);
      }
    } catch(Exception e) {
     throw new JspException("Could not save file");
    }
    } catch( Exception e ) {
      throw new JspException(e.toString());
    }
    return res;
  }

  //======================================================== Private utility methods
  /**
   * Stores a form field value as a request attribute.
   * Repeated names are collected into a String array.
   */
  private void setAttribute( HttpServletRequest request, String name, String value) {
    Object o=request.getAttribute(name);
    if( o==null ) {
      request.setAttribute(name,value);
    }
    else { // Two-element array. Put this page on the end.
      if( o instanceof String ) {
        request.setAttribute(name,new String[] { (String)o, value });
      }
      else {
        String[] oldValues=(String[])o;
        String[] newStrings=new String[oldValues.length+1];
        for(int k=0;k<oldValues.length;k++) newStrings[k]=oldValues[k];
        newStrings[newStrings.length-1]=value;
        request.setAttribute(name,newStrings);
      }
    }
  }

  /**
   * Escapes the characters that mark up HTML, so that a
   * value sent by the client is shown on the page as text.
   */
  static String escapeHtml(String data) {
    if( data==null ) return null;
    StringBuffer res=new StringBuffer();
    for(int k=0;k<data.length();k++) {
      char c=data.charAt(k);
      if( c=='&' ) res.append("&amp;");
      else if( c=='<' ) res.append("&lt;");
      else if( c=='>' ) res.append("&gt;");
      else if( c=='"' ) res.append("&quot;");
      else if( c=='\'' ) res.append("&#39;");
      else res.append(c);
    }
    return res.toString();
  }

  private String readLine(byte[] buffer, int[] indicator, ServletInputStream in, String charEncoding) {
    try {
      indicator[0]=in.readLine(buffer,0,buffer.length);
      if( indicator[0]==-1 )return null;
    } catch( IOException e ) {
      return null;
    }
    try {
    if( charEncoding==null ) {
      return new String(buffer,0,indicator[0]);
    } else {
      return new String(buffer,0,indicator[0],charEncoding);
    }
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Return the directory portion of a file path.
   * If the directory portion is not found the
   * file path is returned.
   */
  private String getDirectory(String loc) {
    if( loc==null ) return null;
    int index=loc.lastIndexOf("\\");
    if( index < 0 ) index=loc.lastIndexOf("/");
    return ( index < 0 ) ? loc : loc.substring(0,index+1);
  }

  /**
   * Cleans up a content type value: strips a leading '=' or ':',
   * surrounding quotes and whitespace.
   */
  private String getContentType(String buffer) {
    String res=buffer;
    if( res.startsWith("=") ) res=res.substring(1);
    if( res.startsWith(":") ) res=res.substring(1);
    res=res.trim();
    if( res.startsWith("\"") ) res=res.substring(1);
    if( res.endsWith("\"") ) res=res.substring(0,res.length()-1);
    return res.trim();
  }

  /**
    * Return the filename portion of a file path.
    * If the filename portion is not found the
    * file path is returned.
    */
  private String getFileName(String loc) {
    int index=loc.lastIndexOf("\\");
    if( index < 0 || index >= loc.length()-1) {
      index=loc.lastIndexOf("/");
      if( index < 0 || index >= loc.length()-1 ) return loc;
    }
    return loc.substring(index+1);
  }

  private String getUniqueId() {
    String uniqueId="";
    synchronized(uniqueIdLock) {
      uniqueId=String.valueOf(System.currentTimeMillis());
      for(int i=1;i<=HOW_LONG;i++) {
        uniqueId=uniqueId+(int)(1+HOW_LONG*r.nextDouble());
      }

      return uniqueId;
    }
  }
/**
 * Resolve a path. Relative paths are taken
 * relative to the web application root.
 */
private File lookupFile(String path) {
   File myFile=new File(path);
   if( myFile.isAbsolute() ) return myFile;
   return new File( pageContext.getServletContext().getRealPath("/"),path);
}

  //======================================================== Standard tag interface
  public void release() {
    id=null;
    dropData();
  }

  private void dropData() {
    name=null;
    contentType=null;
    saved=false;
    count=0;
  }
}
