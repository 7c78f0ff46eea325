package com.cj.uptag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Use it to retrieve the content type of the uploaded file
 * inside the body of the parse tag.
 * If no content type is known
 * the constant "undefined" is returned.
 * This does not necessarily mean that the name of the file is blank,
 * only that the type header named Content-Type was not found.
 * The content type value can be shown on the page, escaped for HTML,
 * or it can be put into the page scope
 * if you specify the id.
 *
 * Example1
 * <pre>
 *  <up:getType/>
 * </pre>
 *
 * Example2
 * <pre>
 *  <up:getType id="myType"/>
 * </pre>
 *
 * The method attribute absolutely must be "post" for this to work.
 *
 * This tag has access to the fields of the enclosing parseTag handler.
 *
 * <ul>
 *  <li> id=string --   If you provide an id then the type value
 *       is placed into the page scope instead of being shown on the page.
 *       If the type value does not exist then "undefined" is the result.</li>
 * </ul>
 *
 * @see parseTag
 * @see saveFileTag
 * @see getNameTag
 * @see IsMultiPartTag
 */   
public class getTypeTag extends TagSupport {
  private String id=null;

  //======================================================== Attributes
  public void setId(String id) {
   this.id=id;
  }

  public String getId() {
    return id;
  }

  //======================================================== Standard Tag interface
  public int doEndTag() throws JspException {
    parseTag parent=(parseTag)findAncestorWithClass(this,parseTag.class);
    if( parent==null ) throw new JspException("Could not find ancestor parseTag");
    String data=parent.getType();
    if( id!=null ) {
      pageContext.setAttribute(id,data,pageContext.PAGE_SCOPE);
    }
    else {
     try {
       pageContext.getOut().write(parseTag.escapeHtml(data));
     } catch(Exception e) {
      throw new JspException("Could not write data");
     }
    }
    return EVAL_PAGE;
  }

  public void release() {
    id=null;
  }

}
