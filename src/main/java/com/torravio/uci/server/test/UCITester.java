package com.torravio.uci.server.test;

import java.util.ResourceBundle;

/**
 *
 * Prueba los distintos componentes de comunicación entre UCI y los canales e infraestructura.
 */
public class UCITester {

	/**
	 * Nombre del dispositivo a probar
	 */
	private String device = null;

	/**
	 * Manejo de los parametros de configuración
	 */
	private static ResourceBundle res = null;

	/**
	 * Crea un nuevo probador de componentes
	 * @param pDevice El dispositivo a probar
	 */
	public UCITester(String pDevice) {
		device = pDevice;
		// The bundle is loaded once and shared by every instance.
		if (res == null) {
			res = ResourceBundle.getBundle("UCITester");
		}
	}

	/**
	 * Realiza el test
	 */
	public void process() throws Exception {
		// The device key names the Tester class; a missing key throws MissingResourceException.
		String className = res.getString(device);
		String param = null;
		// The "<device>.param" key is optional; when it is absent the tester receives null.
		try {
			param = res.getString(device + ".param");
		} catch (Exception e) {
			param = null;
		}
		// The named class needs a public no-argument constructor.
		Tester tester = (Tester) Class.forName(className, true, getClass().getClassLoader()).newInstance();
		tester.test(param);
	}

}
