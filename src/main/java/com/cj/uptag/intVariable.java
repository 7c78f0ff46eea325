/*
 * Declares a java.lang.Integer scripting variable named by the id attribute, available after the
 * end tag.
 */
package com.cj.uptag;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class intVariable extends TagExtraInfo {

  public VariableInfo[]  getVariableInfo(TagData data) {
    String id=data.getAttributeString("id");
    // No id means no variable is declared.
    if( id==null ) return null;
    VariableInfo vi=new VariableInfo(id, "java.lang.Integer", true, VariableInfo.AT_END);
    return new VariableInfo[] { vi };
  }

}
