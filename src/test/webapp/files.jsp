<%@ taglib uri="urn:com.cj.uptag" prefix="up" %>
<up:isMultiPart>multi
<up:parse id="n">[${n}|<up:getName/>|<up:getType/>|<up:getName id="nm"/><up:getType id="ty"/>|${nm}|${ty}<%
 if (!nm.startsWith("skip")) { if (request.getParameter("max")!=null) { %><up:saveFile maxSize="5" idSize="cut"/>|${cut}<% } else { %><up:saveFile path='<%= request.getParameter("p") %>' idName="where" idSize="size"/>|${where}|${size}<% } } %>]</up:parse>
count=<%= n %>
<% for (String a : java.util.Collections.list(request.getAttributeNames())) { Object v=request.getAttribute(a);
 if (a.indexOf('.')<0) out.print(a+"="+(v instanceof String[] ? java.util.Arrays.asList((String[])v) : v)+";"); } %>
</up:isMultiPart>
