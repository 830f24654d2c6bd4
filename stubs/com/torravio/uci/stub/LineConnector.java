// STAND-IN (stubs/): simulated device connector, not a real one; see the README.
package com.torravio.uci.stub;

import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.ConnectionProcesor;
import com.torravio.uci.server.Controlador;
import com.torravio.uci.server.manager.DeviceEventTypes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN (stubs/): conector de dispositivo de prueba, en lugar de los conectores reales de los
 * dispositivos. Atiende en el puerto local de sus parametros, un dispositivo a la vez y una linea
 * por mensaje: lo que el dispositivo envia entra al bus por ConnectionProcesor, y lo que el
 * ruteador le entrega sale por la misma conexion. Se juega el dispositivo con nc localhost PUERTO.
 */
public class LineConnector extends Controlador {

    private int port;

    private ServerSocket server;

    private Socket client;

    private PrintWriter out;

    @Override
    public void setParameters(String pParameters) throws Exception {
        try {
            this.port = Integer.parseInt(pParameters.trim());
        } catch (Exception e) {
            throw new UCIException(ERROR_FORMAT_CODE, "PUERTO: SE ESPERABA UN NUMERO |" + pParameters + "|");
        }
    }

    @Override
    public void startup() throws Exception {
        this.server = new ServerSocket(this.port);
        this.addMessage("Escuchando en el puerto " + this.port, DeviceEventTypes.INIT);
        this.start();
    }

    @Override
    public void run() {
        while (this.isStarted()) {
            try (Socket s = this.server.accept()) {
                this.client = s;
                this.out = new PrintWriter(s.getOutputStream(), true);
                this.addMessage("Dispositivo conectado " + s.getRemoteSocketAddress(), DeviceEventTypes.CONNECT);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    this.setLastInputMessage(line);
                    new ConnectionProcesor(line, this).start();
                }
            } catch (Exception e) {
                // el puerto se cierra al detener el conector o el dispositivo corta la conexion
            } finally {
                this.client = null;
            }
            try {
                this.addMessage("Dispositivo desconectado", DeviceEventTypes.DISCONNECT);
            } catch (Exception e) {
                // addMessage solo registra
            }
        }
    }

    @Override
    public synchronized void sendMessage(Serializable pMessage, Properties pProperties) throws Exception {
        if (!this.isConnected()) {
            throw new UCIException("UCI-0011", "El dispositivo (" + this.name + ") no posee conexion");
        }
        this.out.println(pMessage);
        this.setLastOutputMessage(String.valueOf(pMessage));
    }

    @Override
    public void disconnect() throws Exception {
        Socket s = this.client;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public void shutdown() throws Exception {
        this.server.close();
        this.disconnect();
        this.addMessage("Conector detenido", DeviceEventTypes.FINISH);
    }

    @Override
    public boolean isConnected() {
        return this.client != null;
    }

    @Override
    public boolean isStarted() {
        return (this.server != null) && !this.server.isClosed();
    }

    @Override
    public String getStatus() {
        return this.isStarted() ? "UP" : "DOWN";
    }

    @Override
    public String getDescription() {
        return "Dispositivo por lineas TCP (simulado)";
    }

    @Override
    public Serializable receiveMessage() throws Exception {
        throw new UCIException("UCI-0001", "El controlador " + this.name + " no permite la recepcion de Mensajes");
    }

    @Override
    public String formatParameters(Map<String, String> pParameters) {
        return pParameters.get("PUERTO");
    }

    @Override
    public Map parseParametes(String pParameters) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("PUERTO", pParameters);
        return m;
    }
}
