<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="urn:com.cj.uptag" prefix="up" %>
<html>
<head><title>Upload</title></head>
<body>
<form method="post" enctype="multipart/form-data" action="upload.jsp">
  Comment: <input type="text" name="comment"><br>
  File 1: <input type="file" name="file1"><br>
  File 2: <input type="file" name="file2"><br>
  <input type="submit" value="Upload">
</form>
<up:isMultiPart>
<up:parse id="n">
<p>File ${n}: <up:getName/>, type <up:getType/>,
<up:saveFile path="../uploads" idSize="size"/>saved, <%= size %> bytes</p>
</up:parse>
<p>Files: <%= n %></p>
<p>Comment: ${requestScope.comment.replace("&","&amp;").replace("<","&lt;")}</p>
</up:isMultiPart>
</body>
</html>
