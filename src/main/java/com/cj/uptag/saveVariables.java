/*
 * Declares scripting variables, available after the end tag, for the idName and idSize attributes:
 * a String for idName and a Long for idSize, only for those attributes that are set.
 */
package com.cj.uptag;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class saveVariables extends TagExtraInfo {

  public VariableInfo[]  getVariableInfo(TagData data) {
    String idName=data.getAttributeString("idName");
    String idSize=data.getAttributeString("idSize");
    // Neither attribute set: nothing to declare.
    if( idName==null && idSize==null ) return null;
    if( idName!=null && idSize==null ) {
      VariableInfo vi1=new VariableInfo(idName, "java.lang.String", true, VariableInfo.AT_END);
      return new VariableInfo[] {vi1 };
    }
    if( idName==null && idSize!=null ) {
      VariableInfo vi=new VariableInfo(idSize, "java.lang.Long", true, VariableInfo.AT_END);
      return new VariableInfo[] { vi };
    }
    // Both set: the idName variable comes first.
    VariableInfo vi1=new VariableInfo(idName, "java.lang.String", true, VariableInfo.AT_END);
    VariableInfo vi2=new VariableInfo(idSize, "java.lang.Long", true, VariableInfo.AT_END);
    return new VariableInfo[] {vi1, vi2 };
  }

}
