package com.torravio.uci.server.test.console;

import java.io.PrintWriter;

/**
 * Maneja las excepciones generadas en el transcurso del proceso.
 */
public class OutPrinter extends Exception {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Imprime la excepcion
	 * @param message descripcion de la prueba fallida
	 * @param er la excepción
	 */
	public OutPrinter(String message, Exception er) throws Exception {
		super(message, er);
		// Building this exception writes a red status row for the failed check, so the row appears
		// even if the exception is caught.
		PrintWriter out = new MainTester().out;
        String strTmp  = "<tr>"+
				 		 "<td height=19 class=listValor>"+message+"</td>"+
        				 
        				 "<td><center><img src=\"red-status.gif\" width=20 height=20></center></td>"+
        				 
        				 "</tr>";
		out.write(strTmp);
	}
	
}
