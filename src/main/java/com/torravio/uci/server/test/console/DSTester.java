/*
 * Looks up each JNDI data source named in Constants.TEST_DSS, writes a green report row, then
 * opens and closes one connection. The first failure stops the loop by throwing OutPrinter, whose
 * constructor writes the red row.
 */
package com.torravio.uci.server.test.console;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class DSTester {
	
	public static int dsId = 0;

	public static void main(String[] args) throws Exception {
	}
	
	public void runTest() throws Exception {
		OutPrintMsg out = new OutPrintMsg();
		
		Context cnx = new InitialContext();
    	
		DataSource ds = null;
		Connection  connection = null;
		
		for (int ix=0; ix< Constants.TEST_DSS.split(",").length; ix++) {
			// dsId holds the index of the data source under test.
			dsId=ix;
	        String[] nombreDS = Constants.TEST_DSS.split(",");
	        try {
    			ds = (DataSource)cnx.lookup(nombreDS[ix]);
    			out.goodJob(Constants.TEST_DATASOURCE_DS+nombreDS[ix]);
    			// Prueba de conexion con el DS
    			connection = ds.getConnection();
               	connection.close();
	        	}
	        	catch (Exception er) {
	        		throw new OutPrinter(Constants.TEST_DATASOURCE_DS+nombreDS[ix], er);
	        }	
		}
	}	
}
