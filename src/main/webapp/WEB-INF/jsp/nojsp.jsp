<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>jes</title></head>
<body><div id="app"></div>
<script src="js/jes.js"></script>
<script>${content}</script>
</body></html>
