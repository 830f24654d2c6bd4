/*
 * Writes pieces of the HTML status report to the writer last registered by MainTester's
 * PrintWriter constructor. writeHtmlBody opens the page and the two-column table, and writeSubTit
 * and goodJob append rows. writeHtmlBodyEnd closes every element the header opened, so it must
 * come last, after all rows.
 */
package com.torravio.uci.server.test.console;

import java.io.PrintWriter;

class OutPrintMsg {
	
	public PrintWriter out = null;
	   
	   
	//Constructor por Mensajes de Salida
	public OutPrintMsg(){
		// The no-argument MainTester copies the static current writer, so every OutPrintMsg shares
		// the writer passed to the latest MainTester(PrintWriter). If none was passed, out is null
		// and any write throws NullPointerException.
		out = new MainTester().out;
	}
	
	
	public void writeHtmlBody(String version) {
		
        String strTmp = "<html><head>"+
		"<title>UCI ESTATUS</title>"+
		"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">"+
		"<style type=\"text/css\">"+
		"<!"+
		"-- "+
		"body {"+
		"height: 100%;"+
		"margin-left: 5px;"+
		"margin-top: 5px;"+
		"margin-right: 0px;"+
		"margin-bottom: 0px;"+
		"}"+
		"."+
		"subj {"+
		"font-family: tahoma;"+
		"font-size: 12px; "+
		"color:#FFF; "+
		"font-weight:bolder; "+
		"text-align:center; "+
		"background-color:#6D936D; "+
		"padding-left:2px; "+
		"padding-right:4px;"+
		"}"+
		"td{"+
		"font-family: tahoma;"+
		"font-size: 12px; "+
		"color:#000000; "+
		"font-weight:normal;"+
		         "}."+
		"listValor{"+
		"text-align:left; "+
		"padding-left:2px; "+
		"padding-right:2px;"+
		"}"+
		"."+
		"subtit{"+
		"text-align:center; "+
		"background-color:#F7F7F7; "+
		"font-weight:bolder;"+
		"}"+
		"table{"+
		"border-collapse:collapse;"+
		"}"+
		"-"+
		"-"+
		">"+
		"</style>"+
		"</head>"+
		"<body>"+
		"<table width=100% height=90%  border=0 cellpadding=0 cellspacing=0>"+
		"<tr><td>"+
		"<center>"+version+"</center>"+
		"<BR>"+
		"<BR>"+
		"<table width=553 height=59 border=1 cellpadding=0 cellspacing=0 align=center>"+


	    "<tr>"+
		"<td width=495 height=19 class=subj>Descripci&oacute;n </td>"+
		"<td width=52 class=subj>Estatus</td>"+


	    "</tr>";
        
		out.write(strTmp);
	}	
	
	
	public void writeHtmlBodyEnd() {
		
        String strTmp = "</table></td></tr></table></body></html>";
		out.write(strTmp);
	}
	
	public void writeSubTit(String subTitle) {
        String strTmp = "<tr><td height=19 colspan=2 class=subtit>"+subTitle+"</td></tr>";

		out.write(strTmp);
	}
	

	public void write(String message) throws Exception {
		out.println(message);
	}
	
	public void goodJob(String message) throws Exception {
        // Pairs the message with the green status image in the second column; OutPrinter writes
        // the same row layout with the red image.
        String strTmp  = "<tr>"+
        				 "<td height=19 class=listValor>"+message+"</td>"+
        				 
        				 "<td><center><img src=\"green-status.gif\" width=20 height=20></center>"+
        				 "</td>"+

        				 "</tr>";
		out.write(strTmp);
	}	
}
