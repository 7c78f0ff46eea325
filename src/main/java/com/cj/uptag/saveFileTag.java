package com.cj.uptag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This is a handler for the saveFile tag.
 *
 * Use it inside the body of the parse tag to save the
 * current uploaded file to the filesystem.
 * A file can be saved only once.
 *
 * <ul>
 *  <li> idSize=string--  Name of a page scope variable which
 *       receives the number of bytes written, as a java.lang.Long object.
 *       The line break before the closing delimiter is not counted.
 *  <li> idName=string--  Name of a page scope variable which
 *       receives the path of the saved file, as a java.lang.String object.
 *       If no path is returned it is set to the empty string.
 *  <li> path=string-- If this names a directory, the file is saved there
 *       under its uploaded name. A plain file name without separators
 *       is used as the name of the file in the directory of the current page.
 *       Otherwise it is taken as the path of the file.
 *       Relative paths are resolved against the web application root.
 *       Without path the file is saved under its uploaded name in the
 *       directory of the current page.
 *  <li> maxSize=number-- At most this many bytes are written.
 * </ul>
 *
 * @see parseTag
 * @see getTypeTag
 * @see getNameTag
 * @see IsMultiPartTag
 */

public class saveFileTag extends TagSupport {
  private String path=null;
  private String idSize=null;
  private String idName=null;
  private Long maxSize=null;

  //======================================================== Attributes
  public void setPath(String path) {
   this.path=path;
  }

  public String getPath() {
    return path;
  }

 /**
  * If idSize is set then this will be the name of a
  * file size
  * attribute in the page context scope.
  */
  public void setIdSize(String idSize) {
   this.idSize=idSize;
  }

  public String getIdSize() {
    return idSize;
  }

  public void setIdName(String idName) {
   this.idName=idName;
  }

  public String getIdName() {
    return idName;
  }

  public long getMaxSize() {
    return ( maxSize==null ) ? 0 : maxSize.longValue();
  }

  public void setMaxSize(long maxSize) {
    this.maxSize=new Long(maxSize);
  }

  public void setMaxSize(int maxSize) {
    this.maxSize=new Long(maxSize);
  }
  //======================================================== Standard Tag interface
  public int doEndTag() throws JspException {
    parseTag parent=(parseTag)findAncestorWithClass(this,parseTag.class);
    if( parent==null ) throw new JspException("Could not find an ancestor parseTag");
    String name=parent.getName();
    if( name==null ) throw new JspException("Could not find a current file");
    if( name.length()==0 ) throw new JspException("Could not find a current file");
    if( parent.getSaved() ) throw new JspException("Current file has been saved already");
    Object[] data=parent.saveFile(path,maxSize);
    if( idName != null) {
      if( data[0]==null ) {
        pageContext.setAttribute(idName,"",pageContext.PAGE_SCOPE);
      }
      else {
        pageContext.setAttribute(idName,data[0],pageContext.PAGE_SCOPE);
      }
    }
    if( idSize != null) pageContext.setAttribute(idSize,data[1],pageContext.PAGE_SCOPE);
    return EVAL_PAGE;
  }

  public void release() {
    path=null;
    idSize=null;
    idName=null;
    maxSize=null;
  }
}
