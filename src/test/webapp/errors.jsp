<%@ taglib uri="urn:com.cj.uptag" prefix="up" %>
<% String t=request.getParameter("t"); %>
<% if ("name".equals(t)) { %><up:getName/><% } %>
<% if ("type".equals(t)) { %><up:getType/><% } %>
<% if ("bare".equals(t)) { %><up:parse/><% } %>
<% if ("save".equals(t)) { %><up:saveFile/><% } %>
<% if ("twice".equals(t)) { %><up:parse><up:saveFile path="twice.txt"/><up:saveFile path="twice.txt"/></up:parse><% } %>
<%= "fin"+"ished" %>
