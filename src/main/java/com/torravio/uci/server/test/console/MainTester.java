package com.torravio.uci.server.test.console;

import java.io.PrintWriter;

/**
 * Ejecuta las pruebas de colas JMS y de origenes de datos y genera un reporte HTML.
 */
public class MainTester {

	/**
	 * 
	 * Pagina de salida (salida estandar o writer de la JSP)
	 */
	public PrintWriter out = null;

	/**
	 * Salida del reporte en curso, la que toman OutPrintMsg y OutPrinter
	 */
	private static PrintWriter current = null;
	
	public MainTester(){
		this.out = current;
	}
	
	/**
	 * @param out la salida a usar
	 */
	public MainTester(PrintWriter out){
		this.out = out;
		current = out;
	}

	// Ejecucion de todos los test
	public void executeTest() throws Exception {
		//Para escribir mensajes
		OutPrintMsg out = new OutPrintMsg();
		// Any failing test stops the tests after it. The finally still closes the HTML body opened
		// below.
		try {
			
			JmsTester jmsTest = new JmsTester();
			DSTester dsTest = new DSTester();
			// The page must be opened before any row is written.
			out.writeHtmlBody("UCI v1.1");
			// Test de colas JMS
			out.writeSubTit(Constants.TEST_RMIJMS+"("+jmsTest.servLocation()+")");
			jmsTest.runTest();
			// Test Origen de Datos
			out.writeSubTit(Constants.TEST_DATASOURCE);
			dsTest.runTest();
		} catch (Exception erx) {
    	    // Errors go to stderr, so the report holds only the rows written before the failure.
    	    erx.printStackTrace(System.err);
		} finally {
			out.writeHtmlBodyEnd();			
		}
	}   

	public static void main(String[] args) throws Exception {
	PrintWriter out = new PrintWriter(System.out);
	MainTester caller = new MainTester(out);
	caller.executeTest();
	out.flush();
	}
}
