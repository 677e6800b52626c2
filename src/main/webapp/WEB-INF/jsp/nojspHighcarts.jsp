<%@ include file="nojsp.jsp" %>
