package com.cj.uptag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This is a handler for the isMultiPart tag.
 *
 * Use it to check if the request is multipart or not. 
 * It simply ignores the body if the request is not "post"
 * and if the content-type header does not exist, or exists but
 * does not start with "multipart". The body is only processed 
 * if the request is "post" and if the content-type header exists
 * and starts (ignoring case) with "multipart".
 *
 * @see parseTag
 * @see getNameTag
 * @see getTypeTag
 * @see saveFileTag
 */
public class IsMultiPartTag extends BodyTagSupport {

  //================================ Standard tag interface ===============
  /**
   * At the start tag we check if we are lucky enough to get a multipart request.
   */
  public int doStartTag() throws JspException {
    HttpServletRequest req=(HttpServletRequest)pageContext.getRequest();
    //Is it possible this is a multipart request?
    if( "post".equals(req.getMethod().toLowerCase())==false ) return SKIP_BODY;
    String ct=req.getContentType();
    if( ct==null ) return SKIP_BODY;
    ct=ct.toLowerCase();
    if( ct.startsWith("multipart") ) {
      return EVAL_BODY_INCLUDE;
    } else {
      return SKIP_BODY;
    }
  }

  /**
   * At the end tag we always return EVAL_PAGE.
   */
  public int doEndTag() throws JspException {
    return EVAL_PAGE;
  }

  public void release() {
  }

}
